package com.quadelin.shiji.imagesearch;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Environment;
import android.provider.MediaStore;

import com.quadelin.authlogin.tencent.cos.TencentCosUpload;
import com.quadelin.shiji.AppStart;
import com.quadelin.shiji.FlashActivity;
import com.quadelin.shiji.MainActivity;
import com.quadelin.utils.ShareprefrenceHelper;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;
import io.paperdb.Paper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Test helpers for the media jobs (not a test): the device's media store, the app started up to
 * MainActivity, and the web page's side of the Cordova bridge.
 */
public final class MediaJobs {
    private static MediaStoreProvider store;

    private MediaJobs() {
    }

    /**
     * A returning user's start: privacy agreed and signed in earlier (the token the page keeps in
     * SecureLocalStorage), so the launcher intent goes straight on to MainActivity.
     */
    public static MainActivity startMain(Backend backend) {
        // a new app process: no uploader (and no credentials) and no file-provider roots (this
        // test's storage folders differ) from an earlier start
        ReflectionHelpers.setStaticField(TencentCosUpload.class, "sInstance", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        ShareprefrenceHelper.setPrivacyShow("shiji", true);
        Paper.book().write("token", backend.login("13800000001"));
        FlashActivity flash = AppStart.launch().get();
        return AppStart.runUntilMain(flash).get();
    }

    /**
     * The page's cordova.exec: enables the bridge (the page does so on load), then calls the
     * plugin manager with SharePlugin's obtainData and the given argument object.
     */
    public static void exec(MainActivity main, String callbackId, String argsJson) {
        CordovaWebView web = main.getAppView();
        NativeToJsMessageQueue queue = ReflectionHelpers.getField(web, "nativeToJsMessageQueue");
        if (!queue.isBridgeEnabled()) {
            queue.setBridgeMode(0);
        }
        web.getPluginManager().exec("SharePlugin", "obtainData", callbackId, "[" + argsJson + "]");
    }

    /**
     * The results the page's bridge fetches for callbackId, in order, each as its status letter
     * (S success, F error) and payload, e.g. "S [{...}]" or "F s用户取消" (s: a string payload).
     */
    public static List<String> pageResults(MainActivity main, String callbackId) {
        NativeToJsMessageQueue queue = ReflectionHelpers.getField(main.getAppView(), "nativeToJsMessageQueue");
        List<String> out = new ArrayList<>();
        for (String packed; (packed = queue.popAndEncode(false)) != null; ) {
            for (int at = 0; at < packed.length(); ) {
                int space = packed.indexOf(' ', at);
                int end = space + 1 + Integer.parseInt(packed.substring(at, space));
                String[] m = packed.substring(space + 1, end).split(" ", 3);
                if (m[1].equals(callbackId)) {
                    out.add(m[0].charAt(0) + " " + m[2]);
                }
                at = end;
            }
        }
        return out;
    }

    /** Shows the activity's screen (AppStart.show) once its last changes are laid out. */
    public static void show(String name, android.app.Activity activity) throws Exception {
        show(name, activity.getWindow().getDecorView());
    }

    public static void show(String name, android.view.View root) throws Exception {
        long until = System.currentTimeMillis() + 300;
        AppStart.runUntil(() -> System.currentTimeMillis() > until, 2000);
        AppStart.show(name, root);
    }

    /** One frame of the window drawn, as the device does (some views start loading on a draw). */
    public static void drawFrame(android.app.Activity activity) {
        android.view.View root = activity.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888)));
    }

    /** Runs the app until the page has one result for callbackId, and returns it (see pageResults). */
    public static String awaitPageResult(MainActivity main, String callbackId) {
        List<String> results = new ArrayList<>();
        AppStart.runUntil(() -> results.addAll(pageResults(main, callbackId)), 10000);
        return results.get(0);
    }

    /**
     * The device's shared storage (one mounted folder holding the public folders, as on a device)
     * and its media store (see MediaStoreProvider).
     */
    public static void installMediaStore() {
        java.nio.file.Path storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(storage.toFile(), Environment.MEDIA_MOUNTED);
        if (store != null) {
            store.db.close(); // closed here, not left to the finalizer thread
        }
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // One decode on the main thread first: native graphics set up from a background decode
        // (the app saves and scans images on its pools) can abort the JVM ("JniConstants: Class
        // not found", a known flake of Robolectric's native graphics).
        try {
            File probe = File.createTempFile("probe", ".jpg");
            java.nio.file.Files.write(probe.toPath(), jpeg());
            android.graphics.BitmapFactory.decodeFile(probe.getAbsolutePath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A photo: a small JPEG. */
    public static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A w x h 24-bit BMP, all one colour. */
    public static byte[] bmp(int w, int h) {
        int row = (w * 3 + 3) / 4 * 4;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(54 + row * h).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(54 + row * h).putInt(0).putInt(54)
                .putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).putInt(0)
                .putInt(row * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < row; x++) {
                b.put((byte) (x < w * 3 ? 0x40 : 0));
            }
        }
        return b.array();
    }

    /** A one-frame w x h GIF (two-colour palette, all the first colour). */
    public static byte[] gif(int w, int h) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes("GIF89a".getBytes());
        out.writeBytes(new byte[]{(byte) w, 0, (byte) h, 0, (byte) 0x80, 0, 0});
        out.writeBytes(new byte[]{(byte) 0xC8, 0x50, 0x28, 0, 0, 0});
        out.writeBytes(new byte[]{0x2C, 0, 0, 0, 0, (byte) w, 0, (byte) h, 0, 0});
        // LZW with minimum code size 2 (3-bit codes): a clear code before every two pixels keeps
        // the table from growing past 3 bits; 4 is clear, 5 the end, 0 the first colour
        int pixels = w * h;
        java.util.List<Integer> codes = new java.util.ArrayList<>();
        for (int i = 0; i < pixels; i++) {
            if (i % 2 == 0) {
                codes.add(4);
            }
            codes.add(0);
        }
        codes.add(5);
        java.util.BitSet bits = new java.util.BitSet();
        int pos = 0;
        for (int code : codes) {
            for (int k = 0; k < 3; k++) {
                bits.set(pos++, ((code >> k) & 1) == 1);
            }
        }
        byte[] data = java.util.Arrays.copyOf(bits.toByteArray(), (pos + 7) / 8);
        out.write(2);
        out.write(data.length);
        out.writeBytes(data);
        out.writeBytes(new byte[]{0, 0x3B});
        return out.toByteArray();
    }

    /** A JPEG of the given size (bytes at least) in the public Pictures folder, added to the store. */
    public static long addImage(String name, int minBytes) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg());
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.SIZE, Math.max(file.length(), minBytes));
        v.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, dir.getName());
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
    }

    /**
     * A small MP4 file in the public Movies folder, added to the store with its duration; the
     * device's media retriever knows its size and its middle frame.
     */
    public static long addVideo(String name, long durationMs) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
            out.write(new byte[4096]);
        }
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 80, 200));
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 / 2, frame);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DATA, path);
        v.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        v.put(MediaStore.Video.Media.SIZE, file.length());
        v.put(MediaStore.Video.Media.DURATION, durationMs);
        v.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v));
    }

    /**
     * Rows of external/images/media and external/video/media with the columns the app reads and
     * writes (values of other columns are dropped), and the bytes of rows written through the store.
     */
    public static final class MediaStoreProvider extends ContentProvider {
        private static final String COLUMNS = "_data TEXT, _display_name TEXT, title TEXT, description TEXT,"
                + " mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, duration INTEGER,"
                + " bucket_display_name TEXT, is_pending INTEGER";
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String table : new String[]{"images", "video"}) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMNS + ")");
            }
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        private static String where(Uri uri, String selection) {
            return uri.getPathSegments().size() > 3 ? "_id = " + ContentUris.parseId(uri) : selection;
        }

        private static ContentValues known(ContentValues values) {
            ContentValues out = new ContentValues();
            for (String key : values.keySet()) {
                if (COLUMNS.contains(key + " ")) {
                    out.putObject(key, values.get(key));
                }
            }
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(table(uri), projection, where(uri, selection), args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, known(values)));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), "media-store/" + table(uri) + "-" + ContentUris.parseId(uri));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), where(uri, selection), args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), known(values), where(uri, selection), args);
        }
    }
}

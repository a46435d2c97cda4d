/*
 * Runs the community publish screens end to end, starting each job from the page's SharePlugin
 * call. The jobs are picking device images, tagging them with products in the editor, then
 * publishing, saving a draft or editing a stored post, and uploading an avatar. startSignedIn
 * signs a user in through Paper and preferences, starts the app to MainActivity, and takes the web
 * view's native-to-JS queue so tests can read callbacks sent to the page. It also registers
 * MediaRows as the "media" provider. open() builds the screen another screen started for a result
 * and records its request and parent; back() returns a finished screen's result to that parent.
 * Together they let chains such as Publish, Editor, Picker, Main be walked in both directions. The
 * assertions read the posts, uploads and hit counts the Backend recorded.
 */
package com.quadelin.shiji.community;

import static com.quadelin.shiji.AppStart.launch;
import static com.quadelin.shiji.AppStart.runUntil;
import static com.quadelin.shiji.AppStart.runUntilMain;
import static com.quadelin.shiji.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.DragEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.quadelin.model.ProductCard;
import com.quadelin.model.ProductTag;
import com.quadelin.shiji.FlashActivity;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.community.view.DragImageLayout;
import com.quadelin.shiji.imagesearch.ClipImageActivity;
import com.quadelin.utils.ShareprefrenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * The community publish flow, each job from the page's call (SharePlugin through the started
 * MainActivity's PluginManager) on a device with images in its media store and a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PublishFlowTest.NullTextToast.class)
public class PublishFlowTest {
    /**
     * The endpoint both publish and save post to; a hit count of 0 proves nothing was sent.
     */
    private static final String UPDATE = "/imapptoc/wear/operation/update";

    private Backend backend;
    private MainActivity main;
    /**
     * The web view's queue of messages to the page. In polling mode they wait there until
     * popAndEncode takes them.
     */
    private NativeToJsMessageQueue toPage;
    /**
     * Every image a test saves is added here, so the picker sees exactly those files.
     */
    private final MediaRows media = new MediaRows();
    /** Each started screen with the request that started it and the screen that sent it. */
    private final Map<Activity, IntentForResult> started = new HashMap<>();
    /**
     * Maps each screen built by open() to the screen that started it; backToPage follows it up to
     * main.
     */
    private final Map<Activity, Activity> parents = new HashMap<>();

    /** The device's media store: one row per image file a test put on the device. */
    public static class MediaRows extends ContentProvider {
        final List<File> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow the caller's projection order; one row is added per file in files.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                // _id counts from 1 and date_added rises with the index, so a later-saved image is
                // newer; the picker tests rely on this for newest-first order. The bucket is the
                // parent folder's name.
                Map<String, Object> row = Map.of("_id", i + 1L, "_data", f.getPath(), "_display_name", f.getName(),
                        "date_added", 1700000000L + i, "mime_type", "image/jpeg", "_size", f.length(),
                        "bucket_display_name", f.getParentFile().getName());
                // A projected column missing from the map gets null from Map.get.
                cursor.addRow(java.util.Arrays.stream(projection).map(row::get).toArray());
            }
            return cursor;
        }

        /**
         * Only query has content; the remaining methods are no-ops, so the provider is read-only.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Android's Toast.makeText takes a null text (ToastUtil sets the text after); Robolectric's does not. */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // A null text becomes "" before reaching Robolectric's makeText.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    @Before
    public void startSignedIn() throws Exception {
        backend = Backend.start().routeApp();
        // a returning user, signed in earlier: the page stored the token and user id
        io.paperdb.Paper.book().write("token", backend.login("13800000000"));
        // The Backend's first user, stored both in Paper and in the preferences helper.
        io.paperdb.Paper.book().write("userId", String.valueOf(backend.users().get(0).userId));
        ShareprefrenceHelper.setUserId(String.valueOf(backend.users().get(0).userId));
        // The privacy flag is set so the start goes straight to MainActivity.
        ShareprefrenceHelper.setPrivacyShow("shiji", true);
        FlashActivity flash = launch().get();
        main = runUntilMain(flash).get();
        CordovaWebView web = main.getWebView();
        // Reflection reads the private nativeToJsMessageQueue field from the web view's concrete
        // class.
        java.lang.reflect.Field queue = web.getClass().getDeclaredField("nativeToJsMessageQueue");
        queue.setAccessible(true);
        toPage = (NativeToJsMessageQueue) queue.get(web);
        toPage.setBridgeMode(0); // the page polls for its callbacks
        // Mounted external storage lets save() write under DCIM.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Under the "media" authority, MediaStore queries reach MediaRows.
        ShadowContentResolver.registerProviderInternal("media", media);
        // The picker needs this permission before it will read the media store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    // ---- the jobs ----

    @Test
    public void editWearPicksDeviceImagesIntoTheEditor() throws Exception {
        // Red is saved first and blue second, so blue is newer and listed first.
        String red = image("red.jpg", Color.RED);
        String blue = image("blue.jpg", Color.BLUE);
        // wearType 1 starts a fresh post, which opens the image picker with request code 22.
        call("{\"type\":\"editWear\",\"wearType\":1}");
        ImagePickerActivity picker = open(main, ImagePickerActivity.class, 22);
        RecyclerView grid = picker.findViewById(R.id.rv_image);
        // Polls until both images are listed in the grid.
        runUntil(() -> idle() && grid.getAdapter().getItemCount() == 2, 5000);
        tap(grid, 0); // newest first
        tap(grid, 1);
        // Shows two chosen images against a limit of 9.
        assertEquals("2/9", ((TextView) picker.findViewById(R.id.txt_choose)).getText().toString());
        picker.findViewById(R.id.btn_next).performClick();
        ImageEditActivity editor = open(picker, ImageEditActivity.class, 60);
        // The editor gets the paths in tap order: blue first, then red.
        assertEquals(List.of(blue, red), editor.getIntent().getStringArrayListExtra("image_urls"));
        assertEquals("1/2", ((TextView) editor.findViewById(R.id.indicator)).getText().toString());
    }

    @Test
    public void editorTagsTheImageWithChosenProducts() throws Exception {
        String path = image("look.jpg", Color.BLUE);
        ImageEditActivity editor = pickIntoEditor();
        // Confirming stays disabled until products are chosen.
        assertFalse(editor.findViewById(R.id.btn_ok).isEnabled());
        editor.findViewById(R.id.panel_prd).performClick();
        ProductChooseActivity chooser = open(editor, ProductChooseActivity.class, 41);
        // Tab 0 is selected and waited on until it lists 6 cards.
        RecyclerView browsed = tab(chooser, 0, 6);
        tap(browsed, 0); // S1001
        tap(browsed, 2); // S1003
        tap(tab(chooser, 1, 2), 0); // S1003 again, in the cart
        // Tab 2 is only selected and waited on until it lists its 1 card; nothing is tapped there.
        tab(chooser, 2, 1);
        chooser.findViewById(R.id.btn_ok).performClick();
        // The chooser finished on btn_ok; its result now reaches the editor.
        back(chooser);
        // S1003 was picked twice but appears once.
        assertEquals(List.of("S1001", "S1003"),
                spuIds(shadowOf(chooser).getResultIntent().getParcelableArrayListExtra("products")));
        assertTrue(editor.findViewById(R.id.btn_ok).isEnabled());

        pickTag(editor, 1); // Cashmere cardigan
        pickTag(editor, 0); // Linen shirt
        DragImageLayout page = page(editor);
        // Child 0 is the main image; children 1 and 2 are the two tags, in the order they were
        // added.
        View cardigan = page.getChildAt(1);
        View shirt = page.getChildAt(2);
        View image = page.getMainImage();
        int[] at = new int[2];
        image.getLocationInWindow(at);
        // Dropping the cardigan a quarter across and three quarters down the image gives tag
        // coordinates of about 0.25 and 0.75, checked below.
        drag(editor, cardigan, at[0] + image.getWidth() * 0.25f, at[1] + image.getHeight() * 0.75f);
        View bin = editor.findViewById(R.id.panel_del);
        bin.getLocationInWindow(at);
        // Dropping the shirt on the centre of the delete panel removes it, leaving the image and
        // one tag.
        drag(editor, shirt, at[0] + bin.getWidth() / 2f, at[1] + bin.getHeight() / 2f);
        assertEquals(2, page.getChildCount());
        // The tag badge counts the tags left: 1.
        assertEquals("1", ((TextView) editor.findViewById(R.id.txt_tag_budge)).getText().toString());

        editor.findViewById(R.id.btn_ok).performClick();
        open(editor, PublishActivity.class, 101);
        // The upload model is keyed by the image's device path.
        List<ProductTag> tags = MyApplication.getUploadModel().get(path).getTag();
        assertEquals(1, tags.size());
        assertEquals("S1003", tags.get(0).getSpuId());
        // The 0.02 tolerance absorbs rounding from pixels to fractions of the image.
        assertEquals(0.25f, tags.get(0).getNewX(), 0.02f);
        assertEquals(0.75f, tags.get(0).getNewY(), 0.02f);
        // Both chosen products stay selected even though only S1003 tags the image.
        assertEquals(List.of("S1001", "S1003"), spuIds(MyApplication.getSelectedProduct()));
    }

    @Test
    public void publishUploadsCompressedImagesThenSendsThePost() throws Exception {
        // A random-noise image large enough that it must be compressed before the upload.
        String big = noise("big.jpg");
        PublishActivity publish = pickIntoPublish();
        // The chosen S1001 card is shown on the publish page by its name.
        assertTrue(texts(publish.getWindow().getDecorView()).contains("Linen shirt"));
        publish.findViewById(R.id.btn_publish).performClick();
        idle();
        // With no title or content the content alert is shown and nothing is posted.
        assertEquals(publish.getString(R.string.community_publish_content_alert), ShadowToast.getTextOfLatestToast());
        assertEquals(0, backend.hits(UPDATE));

        ((TextView) publish.findViewById(R.id.edit_title)).setText("Linen days");
        ((TextView) publish.findViewById(R.id.edit_content)).setText("Light layers");
        publish.findViewById(R.id.btn_publish).performClick();
        // Publishing ends with the page finishing, after the compression, the upload and the post;
        // it is polled for up to 20000.
        runUntil(() -> idle() && publish.isFinishing(), 20000);
        Backend.Post post = backend.posts().get(0);
        // "3" is the operate type for a publish, "4" for a draft.
        assertEquals("3", post.operateType());
        assertEquals("Light layers", post.content());
        assertEquals(List.of("S1001"), post.spuIds());
        Backend.StoredFile upload = backend.uploads().get(0);
        // The uploaded bytes are fewer than the file's, so the image was compressed.
        assertTrue(upload.bytes().length < new File(big).length());
        JsonObject label = post.imageLabelInfo().get(0).getAsJsonObject();
        // The label points at the uploaded file's url and keeps the original width of 1500 pixels.
        assertEquals(upload.url(), label.get("imgUrl").getAsString());
        assertEquals("1500", label.get("width").getAsString());
        backToPage(publish);
        // A fresh publish leaves wearType at -1 once the draft is cleared.
        assertDraftCleared(-1);
    }

    @Test
    public void saveSendsADraftOnceConfirmed() throws Exception {
        image("look.jpg", Color.RED);
        PublishActivity publish = pickIntoPublish();
        // Saving asks for confirmation first, and btn_ok on the latest dialog gives it.
        publish.findViewById(R.id.btn_save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        runUntil(() -> idle() && publish.isFinishing(), 20000);
        // A saved draft goes out as operate type "4" and is not published.
        assertEquals("4", backend.posts().get(0).operateType());
        assertFalse(backend.posts().get(0).published());
        backToPage(publish);
        assertDraftCleared(-1);
    }

    @Test
    public void editWearLoadsAStoredPostForEditing() throws Exception {
        // The post is written to the Backend directly, as the page would have saved it.
        String wearNo = storedPost();
        // wearType 3 with a wearNo goes straight to the publish page, request code 101, with no
        // picker.
        call("{\"type\":\"editWear\",\"wearType\":3,\"wearNo\":\"" + wearNo + "\"}");
        PublishActivity publish = open(main, PublishActivity.class, 101);
        TextView content = publish.findViewById(R.id.edit_content);
        // The content field fills only once the post's details have loaded.
        runUntil(() -> idle() && content.length() > 0, 10000);
        assertTrue(texts(publish.getWindow().getDecorView()).containsAll(List.of("Old look", "stored", "Linen shirt")));

        // Tapping the second thumbnail opens the editor on that image.
        tap(publish.findViewById(R.id.main_recycler_view), 1);
        ImageEditActivity editor = open(publish, ImageEditActivity.class, 101);
        // Two children means the image plus the stored tag drawn over it.
        runUntil(() -> idle() && page(editor).getChildCount() == 2, 5000);
        assertEquals("2/2", ((TextView) editor.findViewById(R.id.indicator)).getText().toString());
        ProductTag stored = page(editor).getTagInfo().get(0);
        // The tag's position comes from the stored 0.3 and 0.6.
        assertEquals(0.3f, stored.getNewX(), 0.02f);
        assertEquals(0.6f, stored.getNewY(), 0.02f);
        editor.findViewById(R.id.btn_back).performClick();

        content.setText("stored, then edited");
        publish.findViewById(R.id.btn_publish).performClick();
        runUntil(() -> idle() && publish.isFinishing(), 20000);
        // One post only: the stored post was updated, not duplicated.
        assertEquals(1, backend.posts().size());
        assertEquals("3", backend.post(wearNo).operateType());
        assertEquals("stored, then edited", backend.post(wearNo).content());
        // No uploads, because the stored images already have urls.
        assertEquals(0, backend.uploads().size());
        backToPage(publish);
    }

    @Test
    public void uploadAvatarCropsThePickAndReturnsItsUrl() throws Exception {
        image("me.jpg", Color.RED);
        call("{\"type\":\"uploadAvatar\"}");
        // uploadAvatar opens the picker with request code 21, and the pick then opens
        // ClipImageActivity with 31.
        ImagePickerActivity picker = open(main, ImagePickerActivity.class, 21);
        RecyclerView grid = picker.findViewById(R.id.rv_image);
        runUntil(() -> idle() && grid.getAdapter().getItemCount() == 1, 5000);
        tap(grid, 0);
        ClipImageActivity clip = open(picker, ClipImageActivity.class, 31);
        clip.findViewById(R.id.btn_ok).performClick();
        // The crop is uploaded before ClipImageActivity finishes.
        runUntil(() -> idle() && clip.isFinishing(), 10000);
        back(clip);
        // The picker passes the crop's result code 31 on to the plugin.
        assertEquals(31, shadowOf(picker).getResultCode());
        back(picker);
        String url = backend.uploads().get(0).url();
        // The queue's JSON escapes each '/' as '\/', so the url is escaped the same way before
        // matching.
        assertTrue(toPage.popAndEncode(false).contains("{\"avatarUrl\":\"" + url.replace("/", "\\/") + "\"}"));
    }

    // ---- rules the flow rests on ----

    @Test
    public void withoutImagesNeitherPublishNorSaveSendsAnything() throws Exception {
        // wearType 5 with a wearNo the Backend does not hold, so the editor starts with no images.
        call("{\"type\":\"editWear\",\"wearType\":5,\"wearNo\":\"W404\"}");
        PublishActivity publish = open(main, PublishActivity.class, 101);
        // Exactly one detail request means the empty load has finished.
        runUntil(() -> idle() && backend.hits("/imapptoc/wear/v2/detail/info") == 1, 5000);
        ((TextView) publish.findViewById(R.id.edit_content)).setText("words only");
        // Both buttons refuse with the image alert, and neither reaches UPDATE.
        for (int button : new int[]{R.id.btn_publish, R.id.btn_save}) {
            publish.findViewById(button).performClick();
            idle();
            assertEquals(publish.getString(R.string.community_publish_image_alert), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, backend.hits(UPDATE));
    }

    @Test
    public void anImageThatCannotBeCompressedStopsThePublishWithAToast() throws Exception {
        String gone = image("look.jpg", Color.RED);
        PublishActivity publish = pickIntoPublish();
        // The file is deleted after picking, so compression fails at publish time.
        new File(gone).delete();
        ((TextView) publish.findViewById(R.id.edit_title)).setText("Linen days");
        ((TextView) publish.findViewById(R.id.edit_content)).setText("Light layers");
        publish.findViewById(R.id.btn_publish).performClick();
        runUntil(() -> idle() && publish.getString(R.string.community_publish_image_error).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(0, backend.hits(UPDATE));
    }

    @Test
    public void aSecondTapOnADeletedImageDoesNothing() throws Exception {
        image("a.jpg", Color.RED);
        image("b.jpg", Color.BLUE);
        PublishActivity publish = pickIntoPublish();
        RecyclerView thumbs = publish.findViewById(R.id.main_recycler_view);
        // The delete button is held from the first thumbnail, so the second click lands on a view
        // whose image is already gone.
        View delete = thumbs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_image_del);
        delete.performClick();
        delete.performClick();
        // Two images were picked and only one was removed.
        assertEquals(1, MyApplication.getUploadModel().size());
    }

    @Test
    public void publishingATypeFivePostKeepsTheTypeAndOpensTheUserHomepage() throws Exception {
        String wearNo = storedPost();
        call("{\"type\":\"editWear\",\"wearType\":5,\"wearNo\":\"" + wearNo + "\"}");
        PublishActivity publish = open(main, PublishActivity.class, 101);
        runUntil(() -> idle() && ((TextView) publish.findViewById(R.id.edit_content)).length() > 0, 10000);
        publish.findViewById(R.id.btn_publish).performClick();
        runUntil(() -> idle() && publish.isFinishing(), 20000);
        // A type-5 post is sent with wearSource 1.
        assertEquals(1, backend.post(wearNo).wearSource());
        // After publishing, the page opens the signed-in user's homepage route.
        String url = shadowOf(publish).getNextStartedActivity().getStringExtra("url");
        assertTrue(url, url.endsWith("#userHomepage;id=" + backend.users().get(0).userId));
        // Clearing the draft keeps wearType 5, unlike the -1 of a fresh post.
        assertDraftCleared(5);
    }

    // ---- helpers ----

    private static boolean idle() {
        // Always returns true so it can lead a runUntil condition joined with &&.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return true;
    }

    /** The page's call: SharePlugin obtainData with one argument object. */
    private void call(String arg) {
        // exec takes the plugin, the action, the callback id "cb" and the arguments as a JSON
        // array.
        main.getWebView().getPluginManager().exec("SharePlugin", "obtainData", "cb", "[" + arg + "]");
    }

    /** The screen `from` started for a result, brought up with the intent it was started with. */
    private <T extends Activity> T open(Activity from, Class<T> screen, int requestCode) {
        // The request is taken from the shadow's queue, so each open() consumes one start.
        IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        assertEquals(requestCode, request.requestCode);
        T activity = Robolectric.buildActivity(screen, request.intent).setup().get();
        // The request and parent are kept so back() can deliver the result later.
        started.put(activity, request);
        parents.put(activity, from);
        return activity;
    }

    /** Hands a finished screen's result to the screen (or plugin) that started it. */
    private void back(Activity finished) {
        assertTrue(finished.isFinishing());
        // The parent receives its original request intent with the finished screen's result code
        // and data.
        shadowOf(parents.get(finished)).receiveResult(started.get(finished).intent,
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Idling runs whatever the parent does with the result.
        idle();
    }

    /**
     * Idling before the tap lets holders bind; idling after it runs the click's effects.
     */
    private static void tap(RecyclerView list, int position) {
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private String image(String name, int color) throws Exception {
        // A small solid 800 by 600 image, saved at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return save(name, bitmap, 90);
    }

    /** A photo over 1000 KB, which Luban compresses before the upload. */
    private String noise(String name) throws Exception {
        // Seeded random colours give the same file every run and resist JPEG compression, so at
        // quality 100 the file stays large.
        int[] pixels = new int[1500 * 1500];
        Random random = new Random(8);
        for (int i = 0; i < pixels.length; i++) {
            // 0xFF000000 sets full alpha on each pixel.
            pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        return save(name, Bitmap.createBitmap(pixels, 1500, 1500, Bitmap.Config.ARGB_8888), 100);
    }

    private String save(String name, Bitmap bitmap, int quality) throws Exception {
        // Files go in DCIM/Camera, so every row's bucket name is "Camera".
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // Registering the file is what makes MediaRows list it.
        media.files.add(file);
        return file.getPath();
    }

    /** editWear 1, every image on the device picked, Next. */
    private ImageEditActivity pickIntoEditor() {
        call("{\"type\":\"editWear\",\"wearType\":1}");
        ImagePickerActivity picker = open(main, ImagePickerActivity.class, 22);
        RecyclerView grid = picker.findViewById(R.id.rv_image);
        // Polls until every saved file is listed; each is then tapped in grid order, newest first.
        runUntil(() -> idle() && grid.getAdapter().getItemCount() == media.files.size(), 5000);
        for (int i = 0; i < media.files.size(); i++) {
            tap(grid, i);
        }
        picker.findViewById(R.id.btn_next).performClick();
        return open(picker, ImageEditActivity.class, 60);
    }

    /** The editor with the first browsed product (S1001) chosen, confirmed into the publish page. */
    private PublishActivity pickIntoPublish() {
        ImageEditActivity editor = pickIntoEditor();
        editor.findViewById(R.id.panel_prd).performClick();
        ProductChooseActivity chooser = open(editor, ProductChooseActivity.class, 41);
        // The first card on tab 0 is S1001.
        tap(tab(chooser, 0, 6), 0);
        chooser.findViewById(R.id.btn_ok).performClick();
        back(chooser);
        editor.findViewById(R.id.btn_ok).performClick();
        PublishActivity publish = open(editor, PublishActivity.class, 101);
        // Polls until the chosen product appears in the goods container.
        runUntil(() -> idle() && ((android.view.ViewGroup) publish.findViewById(R.id.goods_container)).getChildCount() > 0, 10000);
        return publish;
    }

    /** Publish's 103 handed down Editor -> Picker -> SharePlugin, which tells the page to refresh. */
    private void backToPage(PublishActivity publish) {
        // Publish must finish with PUBLISH_COMPLETE_RESULT_CODE before the result is handed up.
        assertEquals(PublishActivity.PUBLISH_COMPLETE_RESULT_CODE, shadowOf(publish).getResultCode());
        // Walks the parents from Publish up to main, delivering each screen's result; back()
        // asserts that each screen is finishing.
        for (Activity screen = publish; screen != main; screen = parents.get(screen)) {
            back(screen);
        }
        // The page receives a refresh message once the chain reaches SharePlugin.
        assertTrue(toPage.popAndEncode(false).contains("{\"value\":\"refresh\"}"));
    }

    private static void assertDraftCleared(int wearType) {
        // A cleared draft has no images, no selected products and an empty wearNo.
        assertTrue(MyApplication.getUploadModel().isEmpty());
        assertTrue(MyApplication.getSelectedProduct().isEmpty());
        assertEquals("", MyApplication.getWearNo());
        assertEquals(wearType, MyApplication.getWearType());
    }

    /** The chooser's tab at index, selected and loaded with count cards. */
    private static RecyclerView tab(ProductChooseActivity chooser, int index, int count) {
        ((TabLayout) chooser.findViewById(R.id.tab_pager)).getTabAt(index).select();
        // A one-element array lets the lambda hand the list back.
        RecyclerView[] list = new RecyclerView[1];
        runUntil(() -> {
            idle();
            // ViewPager2's FragmentStateAdapter tags each fragment "f" followed by its item id.
            androidx.fragment.app.Fragment tab = chooser.getSupportFragmentManager().findFragmentByTag("f" + index);
            list[0] = tab == null || tab.getView() == null ? null : tab.getView().findViewById(R.id.main_recycler_view);
            // Waits until the tab's list is bound and holds exactly count cards.
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == count;
        }, 10000);
        return list[0];
    }

    private void pickTag(ImageEditActivity editor, int position) {
        editor.findViewById(R.id.panel_tag).performClick();
        // The tag chooser is started with request code 51, and tapping a row picks that tag.
        TagChooseActivity tags = open(editor, TagChooseActivity.class, 51);
        tap(tags.findViewById(R.id.main_recycler_view), position);
        back(tags);
    }

    /** The editor's shown page (ViewPager2 keeps its pages in an inner RecyclerView). */
    private static DragImageLayout page(ImageEditActivity editor) {
        androidx.viewpager2.widget.ViewPager2 pager = editor.findViewById(R.id.pager);
        // The pager's child 0 is its RecyclerView.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // Returns the page at the pager's current item.
        return (DragImageLayout) pages.getLayoutManager().findViewByPosition(pager.getCurrentItem());
    }

    /** What the system sends while a long-pressed tag is dragged to (x, y) in the window and let go. */
    private static void drag(Activity screen, View dragged, float x, float y) {
        // A plain-text description is sent with every event.
        ClipDescription plain = new ClipDescription("tag", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
        // Events go in the system's order, each at the same point, carrying the dragged view as
        // local state.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            screen.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setX(x).setY(y).setLocalState(dragged).setClipDescription(plain).setResult(true)
                    .setClipData(action == DragEvent.ACTION_DROP ? ClipData.newPlainText("tag", "tag") : null).build());
        }
        // Idling lets the layout react to the drop.
        idle();
    }

    private static List<String> spuIds(List<ProductCard> cards) {
        List<String> ids = new ArrayList<>();
        for (ProductCard card : cards) {
            ids.add(card.getSpuId());
        }
        return ids;
    }

    /** A post the user saved earlier (on the web): two images, the second tagged with S1001. */
    private String storedPost() throws Exception {
        // The base url of the Backend's static images, named S1001.png and S1003.png.
        String img = backend.url() + "/static/img/";
        // A draft, operate type "4", with no wearNo and two images; only the second carries a tag,
        // at 0.3 by 0.6.
        String body = "{\"title\":\"Old look\",\"content\":\"stored\",\"operateType\":\"4\",\"wearNo\":\"\","
                + "\"spuIds\":[\"S1001\"],\"imageLabelInfo\":[{\"imgUrl\":\"" + img + "S1001.png\",\"oriPath\":\"\","
                + "\"width\":\"400\",\"height\":\"400\",\"tag\":[]},{\"imgUrl\":\"" + img + "S1003.png\",\"oriPath\":\"\","
                + "\"width\":\"400\",\"height\":\"400\",\"tag\":[{\"newX\":0.3,\"newY\":0.6,\"spuId\":\"S1001\","
                + "\"tagName\":\"Linen shirt\"}]}]}";
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + UPDATE).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Sends the signed-in user's token from Paper, so the post belongs to that user.
        c.setRequestProperty("token", io.paperdb.Paper.book().read("token"));
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The Backend's reply carries the new post's wearNo inside data.
        return new JSONObject(answer).getJSONObject("data").getString("wearNo");
    }
}

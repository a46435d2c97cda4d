/*
 * Reads, writes, copies, moves, deletes and unpacks files for the H5 bundle, and turns Android
 * Uris into file paths. The bundle flow uses these together: text comes from the version file in
 * assets, the cache dir or the network (readOnlineFile); the bundle is unzipped or copied from
 * assets into a folder; renameFile then swaps that folder into place. Every byte copy goes through
 * copyStream, which leaves closing to its caller, so each caller opens and closes its own streams
 * with try-with-resources. The one shared state is the lazily built OkHttpClient used by
 * readOnlineFile.
 */
package com.quadelin.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.quadelin.shiji.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * File helpers for the H5 bundle (read the version file, unzip, copy assets and folders) and a
 * few general ones. Methods report failure by their return value ("" or false) and log; they do
 * not throw.
 */
public class FileUtils {

    /**
     * Chunk size for copyStream, so readAll, unZipPackage and every file and asset copy read 8 KiB
     * at a time.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Built on first use by client() and then reused for every readOnlineFile call, so all
     * downloads share one connection pool.
     */
    private static OkHttpClient sClient;

    /**
     * Answers readOnlineFile. It shares its simple name with okhttp3.Callback, which is why the
     * request code below writes the OkHttp type out in full.
     */
    public interface Callback {
        void onSuccess(String content);

        void onError(Exception e);
    }

    /**
     * Synchronized, so two threads making their first call at the same time cannot build two
     * clients. A connect may take 15 s and each read may wait 30 s before the call fails.
     */
    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    // ------------------------------------------------------------------ reading

    /**
     * Text of the file at the cache dir plus relativePath (for example "/files/<file_path>/www/version"),
     * "" when it is missing or unreadable.
     */
    public static String getFromCacheDir(Context context, String relativePath, String charset) {
        // new File(dir, child) joins the two, so a relativePath that starts with "/" still
        // resolves under the cache dir rather than at the filesystem root.
        return readFile(new File(context.getCacheDir(), relativePath), charset);
    }

    /**
     * Text of an asset (for example "www/version"), "" when it is missing or unreadable.
     */
    public static String getFromAssets(Context context, String assetPath, String charset) {
        // A missing asset throws FileNotFoundException, which is an IOException, so it lands in
        // the catch below and gives "".
        try (InputStream in = context.getAssets().open(assetPath)) {
            // charsetOf turns a null, empty or unknown charset name into UTF-8, so a bad name
            // never fails the read.
            return new String(readAll(in), charsetOf(charset));
        } catch (IOException e) {
            LogUtil.d("getFromAssets: " + assetPath + " " + e.getMessage());
            return "";
        }
    }

    /**
     * UTF-8 text of a file in the app's files dir, "" when it is missing or unreadable.
     */
    public static String readFileFromInternalStorage(Context context, String fileName) {
        return readFile(new File(context.getFilesDir(), fileName), "utf-8");
    }

    public static String readFile(File file, String charset) {
        // isFile is false both for a missing path and for a folder, so both give "" without any
        // attempt to open them.
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            // The whole file is read into memory before it is decoded, so this suits small text
            // files such as the version file.
            return new String(readAll(in), charsetOf(charset));
        } catch (IOException e) {
            LogUtil.d("readFile: " + file + " " + e.getMessage());
            return "";
        }
    }

    /**
     * Fetches the text at url (through NetUtils.route) on an HTTP worker thread; the callback is
     * called there too: onSuccess with the body for a 2xx reply, onError otherwise.
     */
    public static void readOnlineFile(String url, final Callback callback) {
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a url it cannot parse; the
            // callback then gets onError at once, on the caller's thread, instead of on a worker
            // thread.
            request = new Request.Builder().url(NetUtils.route(url)).get().build();
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                callback.onError(e);
            }
            return;
        }
        client().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The result is only recorded inside the try. The callback runs after the body is
                // closed and outside the catch, so the connection is freed first and an exception
                // thrown by the callback is not reported as a read error.
                String content = null;
                IOException error = null;
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        content = body.string();
                    } else {
                        // A non-2xx reply becomes an error that carries its status, for example
                        // "HTTP 404", and its body is not read.
                        error = new IOException("HTTP " + response.code());
                    }
                } catch (IOException e) {
                    error = e;
                }
                // The body has already been closed above, so a null callback still releases the
                // connection.
                if (callback == null) {
                    return;
                }
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(content);
                }
            }
        });
    }

    // ------------------------------------------------------------------ writing

    /**
     * Writes content (UTF-8) to the file, replacing it and creating missing parent folders.
     */
    public static boolean saveToFile(File file, String content) {
        if (file == null) {
            return false;
        }
        File parent = file.getParentFile();
        // The result of mkdirs is not checked here; if the folder cannot be made, opening the
        // stream fails and the method returns false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // A null content writes an empty file instead of failing.
            out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogUtil.e("saveToFile: " + file + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left at the path.
     */
    public static boolean delete(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return delete(new File(path));
    }

    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }
        // A path that is already gone counts as success, so calling this twice in a row returns
        // true both times.
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            // File.delete cannot remove a folder that still has entries, so its children go first,
            // depth first. listFiles gives null on an I/O error, and that folder's own delete then
            // decides the result.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        // The second test also gives true when something else removed the file between the two
        // checks.
        return file.delete() || !file.exists();
    }

    /**
     * Moves from to to (for example the new bundle folder onto the old folder's name). Anything
     * already at to is removed first. When a plain rename is not possible the content is copied
     * and the source removed.
     */
    public static boolean renameFile(File from, File to) {
        if (from == null || to == null || !from.exists()) {
            return false;
        }
        // The target is cleared first so that the rename does not meet an existing file or folder
        // at the target.
        if (to.exists()) {
            delete(to);
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // renameTo fails, for example, when from and to are on different filesystems. The copy
        // below then serves as the fallback.
        if (from.renameTo(to)) {
            return true;
        }
        // The source is deleted only after the whole copy reports success, so a failed copy leaves
        // the source in place.
        if (copyTo(from, to, true)) {
            delete(from);
            return true;
        }
        return false;
    }

    /**
     * Copies a file or a folder tree. With overwrite false, files already at the target are kept.
     * False when the source is missing or a copy fails.
     */
    public static boolean copyTo(String srcPath, String dstPath, boolean overwrite) {
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)) {
            return false;
        }
        return copyTo(new File(srcPath), new File(dstPath), overwrite);
    }

    public static boolean copyTo(File src, File dst, boolean overwrite) {
        if (src == null || dst == null || !src.exists()) {
            return false;
        }
        if (src.isDirectory()) {
            if (!dst.exists() && !dst.mkdirs()) {
                return false;
            }
            File[] children = src.listFiles();
            boolean ok = true;
            if (children != null) {
                for (File child : children) {
                    // The &= keeps copying the remaining children after one fails, and the
                    // folder's result is false if any child failed.
                    ok &= copyTo(child, new File(dst, child.getName()), overwrite);
                }
            }
            return ok;
        }
        if (dst.exists()) {
            if (!overwrite) {
                // With overwrite false an existing target file counts as a successful copy, so a
                // repeat call keeps the files that are already there.
                return true;
            }
            // A folder sitting where a file should go is removed so that FileOutputStream can
            // create the file.
            if (dst.isDirectory()) {
                delete(dst);
            }
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            LogUtil.e("copyTo: " + src + " -> " + dst + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies an asset file or asset folder (for example "www") to destPath with the application's
     * assets. With overwrite false, files already there are kept.
     */
    public static boolean copyAssetTo(String assetPath, String destPath, boolean overwrite) {
        return copyAssetTo(MyApplication.getAppContext(), assetPath, destPath, overwrite);
    }

    public static boolean copyAssetTo(Context context, String assetPath, String destPath, boolean overwrite) {
        AssetManager assets = context.getAssets();
        try {
            // list returns the entries under a path, so a non-empty result means assetPath is a
            // folder and each child is copied in turn; an asset file gives an empty list and is
            // copied as one stream.
            String[] children = assets.list(assetPath);
            if (children != null && children.length > 0) {
                File dir = new File(destPath);
                if (!dir.exists() && !dir.mkdirs()) {
                    return false;
                }
                boolean ok = true;
                for (String child : children) {
                    // An empty assetPath is the assets root, so its children take no "/" prefix:
                    // "" plus "www" gives "www", while "www" plus "index.html" gives
                    // "www/index.html".
                    String childAsset = assetPath.isEmpty() ? child : assetPath + "/" + child;
                    ok &= copyAssetTo(context, childAsset, destPath + File.separator + child, overwrite);
                }
                return ok;
            }
            File dst = new File(destPath);
            if (dst.exists() && !overwrite) {
                return true;
            }
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(dst)) {
                copyStream(in, out);
            }
            return true;
        } catch (IOException e) {
            LogUtil.e("copyAssetTo: " + assetPath + " -> " + destPath + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Unpacks the zip into destDir (created when missing). Entries that would land outside
     * destDir are refused and fail the whole call.
     */
    public static boolean unZipPackage(String zipPath, String destDir) {
        File dest = new File(destDir);
        if (!dest.exists() && !dest.mkdirs()) {
            return false;
        }
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath))) {
            // The trailing separator stops a sibling with a longer name from passing the prefix
            // test: with destDir /data/out, the path /data/out2/a does not start with
            // "/data/out/".
            String destCanonical = dest.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // getCanonicalPath resolves ".." segments, so an entry named "../x" ends up
                // outside destDir and fails the test below.
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(destCanonical)) {
                    LogUtil.e("unZipPackage: entry outside target: " + entry.getName());
                    // Returning here stops the unpack; entries already written before the refused
                    // one stay on disk.
                    return false;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    File parent = out.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (OutputStream os = new FileOutputStream(out)) {
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // copies only that entry. copyStream does not close zin, so the loop can
                        // go on to the next entry.
                        copyStream(zin, os);
                    }
                }
                zin.closeEntry();
            }
            return true;
        } catch (IOException e) {
            LogUtil.e("unZipPackage: " + zipPath + " " + e.getMessage());
            return false;
        }
    }

    // ------------------------------------------------------------------ Uri to path

    /**
     * File path behind a Uri: file:// Uris, documents from the external-storage, downloads and
     * media providers, and content Uris with a _data column. "" when no path can be found.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return "";
        }
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String authority = uri.getAuthority();
                String docId = DocumentsContract.getDocumentId(uri);
                if ("com.android.externalstorage.documents".equals(authority)) {
                    // A docId such as "primary:Download/a.pdf" splits into "primary" and
                    // "Download/a.pdf", giving the external storage dir plus "/Download/a.pdf".
                    // Any other volume falls through to the generic lookup at the end.
                    String[] split = docId.split(":");
                    if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(authority)) {
                    if (docId.startsWith("raw:")) {
                        // A docId such as "raw:/storage/emulated/0/Download/a.pdf" already holds
                        // the path after its four-character prefix.
                        return docId.substring(4);
                    }
                    try {
                        // Only a numeric docId can be appended as a row id here; a non-numeric one
                        // throws NumberFormatException, is skipped, and falls through to the
                        // generic lookup.
                        Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                        String path = getDataColumn(context, contentUri, null, null);
                        if (!TextUtils.isEmpty(path)) {
                            return path;
                        }
                    } catch (NumberFormatException e) {
                        // not a numeric download id
                    }
                } else if ("com.android.providers.media.documents".equals(authority)) {
                    String[] split = docId.split(":");
                    Uri contentUri = null;
                    // A docId such as "image:42" selects the images table, and row _id 42 is then
                    // looked up below.
                    if ("image".equals(split[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(split[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    if (contentUri != null && split.length > 1) {
                        // This returns directly, so when a media document has no _data value the
                        // result is "" and the generic lookup at the end is not tried.
                        return nonNull(getDataColumn(context, contentUri, "_id=?", new String[]{split[1]}));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a provider that refuses the query, is logged and the
            // generic lookup below is tried instead.
            LogUtil.d("getPathFromUri: " + e.getMessage());
        }
        return getRealFilePathFromUri(context, uri);
    }

    /**
     * Path of a file:// Uri or a scheme-less path, or the _data column of a content Uri; "" when
     * there is none.
     */
    public static String getRealFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is taken as a bare path such as "/sdcard/a.jpg", so its path part
        // is the file path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return nonNull(uri.getPath());
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) && context != null) {
            // A content Uri whose provider has no _data column, or no row for the Uri, gives "".
            return nonNull(getDataColumn(context, uri, null, null));
        }
        return "";
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        // Try-with-resources closes the cursor on every exit, and a null cursor is allowed here
        // and simply not closed.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection,
                selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // getColumnIndex returns -1 when the provider does not offer the column, and that
                // case falls through to null.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            LogUtil.d("getDataColumn: " + e.getMessage());
        }
        return null;
    }

    // ------------------------------------------------------------------ streams

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // read returns -1 at end of stream, and only the count it reports is written, so a short
        // read near the end copies no stale bytes from the buffer.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // The stream is flushed but not closed; the caller owns both streams, which lets
        // unZipPackage keep reading zin afterwards.
        out.flush();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    private static Charset charsetOf(String name) {
        try {
            // Charset.forName throws an unchecked exception for an illegal or unsupported name;
            // both cases fall back to UTF-8, as do null and empty.
            return TextUtils.isEmpty(name) ? StandardCharsets.UTF_8 : Charset.forName(name);
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}

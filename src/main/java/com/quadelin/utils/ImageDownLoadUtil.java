/*
 * Saves bitmaps or raw bytes as image files, downloads a list of image URLs in parallel into one
 * folder, and registers the results with the media store, with helper dialogs for storage
 * permission and download progress. doDownloadImage checks the storage permission first; without
 * it, it shows a request or settings dialog and returns without downloading. With it, it removes
 * any earlier copy of each target file, sets the shared static mTaskCount to the number of URLs,
 * and submits one createDownloadImageCallableTask per URL. Each future's callback decrements
 * mTaskCount, and the callback that brings it to zero reports to OnImageLoaded on the UI thread.
 * Every file name comes from createDldImageName, so the pre-delete, the download and the success
 * callback all resolve a URL to the same path.
 */
package com.quadelin.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.AppBaseActivity;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public class ImageDownLoadUtil {

    public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";
    private static String rootpath;
    private static String uri;
    private static ExecutorService pool;
    /**
     * Loading dialog cached across calls: created once by showLoading and cleared by hideLoading
     * only when it was showing.
     */
    private static AlertDialog mImageDialog;

    public static void notePicture(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        LogUtil.d("notePicture-----" + path);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
    }

    /**
     * Writes the bitmap as JPEG at quality 100 into path/name. If the write fails, the error is
     * only printed and the path is still returned. The result is "" unless the absolute path ends
     * in "jpg", so name "a.png" yields "" even though JPEG data was written.
     */
    public static String saveBitmap(Bitmap bitmap, String name, String path) {
        if (path == null || path.isEmpty()) {
            // With no folder given, falls back to a web_image_cache folder under the external
            // cache dir.
            path = MyApplication.getAppContext().getExternalCacheDir() + File.separator + "web_image_cache";
        }

        LogUtil.d("rootpath--" + path);
        File appDir = new File(path);
        if (!appDir.exists()) {
            // mkdir creates only the last folder level, so the parent must already exist.
            appDir.mkdir();
        }
        File file = new File(appDir, name);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String stringPath = file.getAbsolutePath();
        LogUtil.d("bottomMenu1--" + stringPath);

        if (stringPath.isEmpty() || !stringPath.endsWith("jpg")) {
            return "";
        }
        return stringPath;
    }

    /**
     * @return absolute image path
     */
    public static String saveBitmap(Context activity, Bitmap bm) {
        // Always writes to the fixed name tmpsearch.jpg in the app image folder, replacing the
        // previous file. That name always passes the "jpg" check, so the absolute path is
        // returned.
        String mPath = MyApplication.getApplication().getImageDir();
        File f = new File(mPath);
        if (!f.exists()) {
            f.mkdir();
        }
        File file = new File(f, "tmpsearch.jpg");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String stringPath = file.getAbsolutePath();
        if (stringPath.isEmpty() || !stringPath.endsWith("jpg")) {
            return "";
        }
        return stringPath;
    }

    /**
     * Writes the bytes exactly as given, with no re-encoding, and only while external storage
     * reports MEDIA_MOUNTED. mkdirs also creates any missing parent folders.
     */
    public static void savaBitmap(Context mContext, String filePath, String fileName, byte[] imgByte) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            OutputStream output = null;
            File dir = new File(filePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            try {
                String filename = filePath + "/" + fileName;
                output = new FileOutputStream(filename);
                output.write(imgByte);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.d("QuadeLin", "请检查SD卡是否可用");
        }
    }

    /**
     * Same as the full overload with isRegisterDB set to true, so downloaded files are also
     * registered with the media store.
     */
    public static void doDownloadImage(Activity activity, final ExecutorService exService,
                                       List<String> imgUrlLst, String snapPath, OnImageLoaded onImageLoaded) {
        if (activity != null) {
            doDownloadImage(activity, exService, imgUrlLst, snapPath, true, onImageLoaded);
        }
    }

    public static void doDownloadImage(Activity activity, final ExecutorService exService,
                                       List<String> imgUrlLst, String snapPath, boolean isRegisterDB, OnImageLoaded onImageLoaded) {
        if (activity == null) {
            return;
        }

        int storagePermission;

        // On API 33 and above the check is READ_MEDIA_IMAGES; below that it is
        // WRITE_EXTERNAL_STORAGE. The request in OnConfirmClick follows the same split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            storagePermission = ContextCompat.checkSelfPermission(MyApplication.getAppContext(), "android.permission.READ_MEDIA_IMAGES");
        } else {
            storagePermission = ContextCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            // Prepares the app's file folders before any download writes into them.
            MyApplication.getApplication().initAppFiles();
        } else {
            // The preference flag is set only when the user cancels the request dialog. After
            // that, later calls show the go-to-settings dialog instead of asking again.
            if (!SpUtils.getBoolean(MyApplication.getAppContext(), "key_notification_permission_storage_image_download")) {
                PermissionUtil.showAndRequestPermissionDialog(activity, activity.getResources()
                                .getString(R.string.permission_media_storage_request),
                        activity.getResources().getString(R.string.permission_media_storage_request_msg),
                        new PermissionUtil.OnPermissionDialogCallback() {
                            @Override
                            public void OnCancelClick() {
                                SpUtils.putBoolean(MyApplication.getAppContext(),
                                        "key_notification_permission_storage_image_download", true);
                            }

                            @Override
                            public void OnConfirmClick() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    // 17 is the request code the activity will receive in its
                                    // permission result callback.
                                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_MEDIA_IMAGES"},
                                            17);
                                } else {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            17);
                                }
                            }
                        });
            } else {
                showExceptionDialog(activity);
            }

            // In both branches nothing is downloaded, and the caller must call again once
            // permission is granted.
            return;
        }
        ListeningExecutorService exSvr = MoreExecutors.listeningDecorator(exService);
        String dldImgApath;
        // For each URL, any existing file at its target path is removed through
        // delPictureFromMedia before the new download, so an old media entry does not linger for
        // that path.
        for (String url : imgUrlLst) {
            dldImgApath = snapPath + "/" + createDldImageName(url);
            File img = new File(dldImgApath);
            if (img.exists()) {
                delPictureFromMedia(img);
            }
        }

        // Set before any task is submitted. For an empty list it is 0, no task runs, and neither
        // listener method is ever called.
        mTaskCount = imgUrlLst.size();
        Log.d("QuadeLin", "下载任务数:" + mTaskCount);
        final ArrayList<String> downloaded = new ArrayList<>();

        for (int i = 0; i < imgUrlLst.size(); i++) {
            Log.d("QuadeLin", imgUrlLst.get(i) + "  开始下载");
            ListenableFuture<Object> future = exSvr.submit(
                    createDownloadImageCallableTask(activity, imgUrlLst.get(i), snapPath));
            FutureCallback<Object> imgDownLoadCB = new FutureCallback<Object>() {

                @Override
                public void onSuccess(@NullableDecl Object result) {
                    // result is the imgUrl returned by the Callable. The image name is rebuilt
                    // from it, so imageurl matches the file the task wrote.
                    Log.d("QuadeLin", result.toString() + "  下载完成");
                    String imgName = createDldImageName(result.toString());
                    String imageurl = snapPath + "/" + imgName;
                    Log.d("QuadeLin", "imageurl--" + imageurl);
                    downloaded.add(imageurl);
                    if (isRegisterDB) {
                        notePicture(activity, imageurl, imgName);
                    }

                    mTaskCount--;
                    // Only the last callback reports. If it succeeds, onDownloadComplete gets just
                    // the successful paths. If it fails, onDownloadFailure is called even when
                    // other downloads succeeded.
                    if (mTaskCount <= 0) {
                        Log.d("QuadeLin", "任务完成");
                        LogUtil.d("download count:" + downloaded.size());
                        // Listener calls are posted to the UI thread because the callback may run
                        // on a worker thread.
                        activity.runOnUiThread(() -> {
                            onImageLoaded.onDownloadComplete(downloaded);
                        });
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    mTaskCount--;
                    if (mTaskCount <= 0) {
                        Log.d("QuadeLin", "任务完成");
                        activity.runOnUiThread(() -> {
                            onImageLoaded.onDownloadFailure();
                        });
                    }
                }
            };
            Futures.addCallback(future, imgDownLoadCB);
        }

    }

    /**
     * Shown after the user has already cancelled the permission request. Confirm opens the app's
     * system settings page, and cancel does nothing.
     */
    private static void showExceptionDialog(Activity activity) {
        ImageDownLoadUtil.makePermissionDialog(activity, "获取存储权限失败",
                activity.getApplicationContext().getString(R.string.permission_storage), "去设置", "取消", new AppBaseActivity.onPermissionRequestClick() {
                    @Override
                    public void onConfirmClick() {
                        startAppSettings(activity);
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
    }

    public static void makePermissionDialog(Activity mContext, String title, String description,
                                            String confirmText, String cancelText,
                                            AppBaseActivity.onPermissionRequestClick listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Builds the dialog from a custom layout and fills in title, description and button texts.
        View contentView = mContext.getLayoutInflater().inflate(R.layout.dialog_permission_alert, null);
        TextView tvTitle = contentView.findViewById(R.id.alert_title);
        TextView tvDesc = contentView.findViewById(R.id.alert_text);

        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/HYa3gj.ttf");
        tvDesc.setTypeface(typeface);
        tvTitle.setTypeface(typeface);
        tvTitle.setText(title);
        TextView tvCancel = contentView.findViewById(R.id.btn_cancel);
        tvCancel.setText(cancelText);
        TextView tvOk = contentView.findViewById(R.id.btn_ok);
        tvOk.setText(confirmText);
        // The description is appended, not set, so any text already in the layout stays.
        // LinkMovementMethod makes links in it clickable.
        tvDesc.append(description);
        tvDesc.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(contentView);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Each button dismisses the dialog before calling the listener, so the listener
                // runs with the dialog already closed.
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                listener.onCancelClick();
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                listener.onConfirmClick();
            }
        });

        alertDialog.show();
        // Reports the shown dialog to the GrowingIO agent, as the VdsAgent.onClick calls do for
        // clicks.
        VdsAgent.showDialog(alertDialog);
    }


    public static void startAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens the system details screen for this app's own package.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    public static void notePicture(Context context, String path, String fileName) {
        // On Android 11 and above the image is also inserted into MediaStore under fileName. The
        // scan and broadcast below run on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                MediaStore.Images.Media.insertImage(context.getContentResolver(), path, fileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
    }

    /**
     * Looks up the images table for a row whose DATA column equals the file's absolute path. If a
     * row is found it is deleted by its content URI. Otherwise the file is deleted directly.
     * Errors are printed and uploaded to the log service.
     */
    public static void delPictureFromMedia(File path) {
        String filePath = path.getAbsolutePath();
        ContentResolver cr = MyApplication.getAppContext().getContentResolver();
        String[] columns = new String[]{MediaStore.Images.Media._ID};
        String where = MediaStore.Images.Media.DATA + "=?";
        String[] whereValues = new String[]{filePath};
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = MediaStore.Images.Media.query(cr, uri, columns, where, whereValues,
                null);
        try {
            if (cursor.moveToFirst()) {
                long _id = cursor.getLong(0);
                Uri result = ContentUris.withAppendedId(uri, _id);
                MyApplication.getAppContext().getContentResolver().delete(result, null, null);
            } else {
                path.delete();
            }
        } catch (Exception e) {
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(
                    2, "ImageDownLoadUtil::" + e.getMessage());
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * The same URL always gives the same name, and the extension is always .jpg whatever the
     * downloaded content is.
     */
    public static String createDldImageName(String url) {
        String imgName = MD5.MD5_32(url);
        return imgName + ".jpg";
    }

    /**
     * Count of downloads still outstanding from the latest doDownloadImage call. Every call and
     * every callback shares this single static value.
     */
    public static int mTaskCount = 0;

    /**
     * 加载图片
     *
     * @param mContext 上下文
     */
    public static void showLoading(Activity mContext) {
        // Does nothing for an activity that is finishing or destroyed.
        if (!mContext.isFinishing() && !mContext.isDestroyed()) {
            LogUtil.d("showLoading");
            // Built only once, so the cached dialog stays tied to the activity passed on the first
            // call.
            if (mImageDialog == null) {
                View view = LayoutInflater.from(MyApplication.getAppContext())
                        .inflate(R.layout.rn_progress_dialog, null);
                TextView tvPrecent = view.findViewById(R.id.tv_precent);
                tvPrecent.setText("图片下载中...");
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setView(view);
                mImageDialog = builder.create();
                // Not cancelable, so only hideLoading closes it.
                mImageDialog.setCancelable(false);
            }
            try {
                // show is wrapped in try because it can throw if the window can no longer be
                // shown.
                if (!mImageDialog.isShowing()) {
                    mImageDialog.show();
                    VdsAgent.showDialog(mImageDialog);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.d("not show!");
        }
    }

    public static void hideLoading() {
        if (mImageDialog != null) {
            // The cache is cleared only when the dialog was showing. A dialog that was created but
            // is hidden stays cached and is reused.
            if (mImageDialog.isShowing()) {
                mImageDialog.dismiss();
                mImageDialog = null;
            }
        }
    }

    public interface OnImageLoaded {
        void onDownloadComplete(ArrayList<String> downloaded);

        void onDownloadFailure();
    }

    /**
     * Runnable form of the download. Errors are printed inside run and not passed on, so the
     * caller gets no signal that a download failed.
     */
    public static Runnable createDownloadImageTask(Context context, final String imgUrl, final String snapPath) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    URL url = new URL(imgUrl);
                    String imgName = createDldImageName(imgUrl);

                    URLConnection conn = url.openConnection();
                    conn.connect();
                    try (InputStream is = conn.getInputStream()) {
                        File newFile = new File(snapPath, imgName);
                        // createNewFile does nothing if the file exists. The FileOutputStream
                        // below truncates it either way, so the new download replaces the old
                        // contents.
                        newFile.createNewFile();
                        try (BufferedOutputStream bis = new BufferedOutputStream(new FileOutputStream(newFile))) {
                            byte[] buffer = new byte[4096];
                            int edgeNum = 0;
                            // read returns -1 at end of stream. Only edgeNum bytes of each read
                            // are written. A 10000-byte body takes at least three reads, for
                            // example 4096, 4096 and 1808.
                            for (edgeNum = is.read(buffer); edgeNum != -1; edgeNum = is.read(buffer)) {
                                bis.write(buffer, 0, edgeNum);
                            }
                            bis.flush();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Callable form used by doDownloadImage. The future's value is imgUrl, which onSuccess uses to
     * rebuild the saved path.
     */
    public static Callable createDownloadImageCallableTask(Context context, final String imgUrl, final String snapPath) {
        return new Callable() {

            @Override
            public String call() {
                try {
                    URL url = new URL(imgUrl);
                    String imgName = createDldImageName(imgUrl);

                    URLConnection conn = url.openConnection();
                    conn.connect();
                    try (InputStream is = conn.getInputStream()) {
                        File newFile = new File(snapPath, imgName);
                        // As in the Runnable form, an existing file is reused and then
                        // overwritten.
                        newFile.createNewFile();
                        try (BufferedOutputStream bis = new BufferedOutputStream(new FileOutputStream(newFile))) {
                            byte[] buffer = new byte[4096];
                            int edgeNum = 0;
                            for (edgeNum = is.read(buffer); edgeNum != -1; edgeNum = is.read(buffer)) {
                                bis.write(buffer, 0, edgeNum);
                            }
                            bis.flush();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
                // Every exception inside the try is printed and rethrown, so the future fails and
                // onFailure receives it. The future completes with imgUrl only after the download
                // finished.
                return imgUrl;
            }
        };
    }
}

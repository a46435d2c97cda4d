/*
 * Shows a chosen image under an animated scan line, then compresses it and uploads it for an image
 * search. onCreate resolves the incoming Uri's file path and hands the Uri to LoadScaledImageTask
 * on a single worker thread. That task decodes a downsampled bitmap and posts back to the main
 * thread, which displays it and calls confirm. confirm saves the bitmap to the cache, records that
 * path in IMAGE_SELECT_PATH and two seconds later runs withLs, whose Luban compression writes into
 * getPath() and calls UploadQrcode. A successful upload deletes the saved, incoming and compressed
 * files, opens GoToWebActivity with the returned data, and finishes both RxActivity.instance and
 * this activity.
 */
package com.quadelin.shiji.simplecropview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.model.AvatorInfo;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.imagesearch.GoToWebActivity;
import com.quadelin.shiji.imagesearch.utils.ImageUtil;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.utils.FileUtils;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.ToastUtil;
import com.isseiaoki.simplecropview.util.Utils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Request;

import org.jetbrains.annotations.NotNull;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 用来显示拍摄后的图片，并将结果上传到服务器
 */
public class ResultActivity extends Activity {

    private static final String TAG = ResultActivity.class.getSimpleName();
    private ImageView mImageView;
    /**
     * Single-thread executor created in onCreate and shut down in onDestroy. It keeps bitmap
     * decoding off the main thread.
     */
    private ExecutorService mExecutor;
    private Uri mTmpImageUri;
    /**
     * Path of the bitmap copy saved by confirm. It stays empty until a save succeeds, and the
     * success paths check for empty before deleting it.
     */
    private String IMAGE_SELECT_PATH = "";
    /**
     * File path resolved from the incoming Uri in onCreate. The success paths delete it together
     * with the other temporary files.
     */
    private String SIMPLECROPVIEW_PATH = "";

    /**
     * okhttp string callback that handles upload results. onBefore and onAfter swap the window
     * title around the request, and an error removes the compressed output under getPath().
     */
    public class QrcodeCallback extends StringCallback {

        @Override
        public void onBefore(Request request, int id) {
            setTitle("loading...");

        }

        @Override
        public void onAfter(int id) {
            setTitle("Sample-okHttp");

        }

        @Override
        public void inProgress(float progress, long total, int id) {
            Log.e(TAG, "inProgress:" + progress);
        }


        @Override
        public void onError(Call call, Exception e, int id) {
            e.printStackTrace();
            Log.e(TAG, "onError:" + e.getMessage());
            FileUtils.delete(getPath());
        }

        @Override
        public void onResponse(String response, int id) {
            try {
                AvatorInfo info = new Gson().fromJson(response, AvatorInfo.class);
                // Status 1 means success, and all three temporary locations are removed before
                // moving on. Any other status only toasts and removes the compressed output.
                if (info.getStatus() == 1) {
                    if (!TextUtils.isEmpty(IMAGE_SELECT_PATH)) {
                        FileUtils.delete(IMAGE_SELECT_PATH);
                    }
                    if (!TextUtils.isEmpty(SIMPLECROPVIEW_PATH)) {
                        FileUtils.delete(SIMPLECROPVIEW_PATH);
                    }
                    FileUtils.delete(getPath());
                    Intent intent = new Intent(ResultActivity.this, GoToWebActivity.class);
                    intent.putExtra("data", info.getData());
                    startActivity(intent);
                    // RxActivity stores itself in this static field in its onCreate. Finishing it
                    // here closes that screen together with this one.
                    RxActivity.instance.finish();
                    ResultActivity.this.finish();
                } else {
                    ToastUtil.show(getResources().getString(R.string.upload_image_fail));
                    FileUtils.delete(getPath());
                }
            } catch (IllegalStateException e) {
                ToastUtil.show(getResources().getString(R.string.get_search_result_fail));
                e.printStackTrace();
            }
            // Runs after either branch above. Ids 100 and 101 show a toast naming the scheme; any
            // other id shows nothing.
            switch (id) {
                case 100:
                    ToastUtil.show("http");
                    break;
                case 101:
                    ToastUtil.show("https");
                    break;
            }
        }
    }

    private ImageView mScanHorizontalLineImageView;

    /**
     * Decodes the Uri on the executor thread and hands the result to the main thread, where views
     * may be touched.
     */
    public class LoadScaledImageTask implements Runnable {

        Context context;
        Uri uri;
        ImageView imageView;
        int targetSize;
        /**
         * Bound to the main looper whatever thread builds the task, so the posted work always runs
         * on the UI thread.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());

        public LoadScaledImageTask(Context context, Uri uri, ImageView imageView, int targetSize) {
            this.context = context;
            this.uri = uri;
            this.imageView = imageView;
            this.targetSize = targetSize;
        }

        @Override
        public void run() {
            // Orientation is read first so the matrix set below can correct the rotation when the
            // bitmap is shown.
            final int exifOrientation = Utils.getExifOrientation(context, uri);
            int maxSize = Utils.getMaxSize();
            // The requested size never exceeds Utils.getMaxSize(). For example, a 2048 target with
            // a smaller max uses the max.
            int size = Math.min(targetSize, maxSize);

            try {
                final Bitmap scaledBitmap =
                        Utils.decodeSampledBitmapFromUri(context, uri, size);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageMatrix(Utils.getMatrixFromExifOrientation(exifOrientation));
                        imageView.setImageBitmap(scaledBitmap);
                        // confirm must run on the main thread because it creates a Handler on the
                        // calling thread's looper.
                        confirm(scaledBitmap);
                    }
                });
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                postFail();
            } catch (Exception e) {
                e.printStackTrace();
                postFail();
            }
        }

        /**
         * Calls confirm(null) on the main thread, which shows only the upload-failure toast.
         */
        private void postFail() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    confirm(null);
                }
            });
        }
    }

    /**
     * The Uri travels as the intent data and is read back in onCreate with getData.
     */
    public static Intent createIntent(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, ResultActivity.class);
        intent.setData(uri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        mImageView = (ImageView) findViewById(R.id.result_image);
        mScanHorizontalLineImageView= (ImageView) findViewById(R.id.hor_imageview);
        mExecutor = Executors.newSingleThreadExecutor();

        Intent intent = getIntent();
        final Uri uri = intent.getData();
        mTmpImageUri = uri;
        // Resolved here so the success paths can delete the incoming file after upload.
        SIMPLECROPVIEW_PATH = FileUtils.getPathFromUri(this,uri);
        // load scaled down image
        mExecutor.submit(new LoadScaledImageTask(this, uri, mImageView, calcImageSize()));
        // Starts the scan line animation at once; onWindowFocusChanged later replaces it.
        Translate();
    }

    /**
     * Does the same work as LoadScaledImageTask, but entirely on the calling thread, which must be
     * the main thread because it sets views and confirm creates a Handler. Decode errors propagate
     * to the caller instead of reaching confirm(null).
     */
    public void getImage(Uri uri, ImageView imageView,int targetSize) {
        final int exifOrientation =Utils.getExifOrientation(this, uri);
        Bitmap scaledBitmap = Utils.decodeSampledBitmapFromUri(this, uri, Math.min(targetSize,Utils.getMaxSize()));
        imageView.setImageMatrix(Utils.getMatrixFromExifOrientation(exifOrientation));
        imageView.setImageBitmap(scaledBitmap);

        confirm(scaledBitmap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown rejects new tasks but does not interrupt a decode that is already running.
        mExecutor.shutdown();
    }

    /**
     * Returns the longer screen side, capped at 2048 px. A 1080×2340 screen gives 2048, and a
     * 720×1280 screen gives 1280.
     */
    private int calcImageSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return Math.min(Math.max(metrics.widthPixels, metrics.heightPixels), 2048);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * From API 24 the Uri is deleted through the ContentResolver. On older versions it is mapped
     * to a real file path, and that file is deleted if it exists.
     */
    private void deleteTmpImage(Uri uri) {
        if (Build.VERSION.SDK_INT >= 24) {
            getContentResolver().delete(uri, null, null);
        } else {
            File file = new File(FileUtils.getRealFilePathFromUri(this, uri));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 发送请求，上传图片文件.
     *
     * @param header
     * @param params
     * @param file
     * @param fileName
     */
    private void UploadQrcode(Map<String, String> header, Map<String, String> params, File file, String fileName) {
        LogUtil.d("file name-------"+file.getAbsolutePath());

        // Posts the compressed file with the header and params maps. Failures and server errors
        // toast the upload failure and log through AliyunLogHelper, and success parses AvatorInfo
        // to open the result page.
        NetworkUtil.Companion.getInstance().doHttpPost("https://upload.example/imapptoc/center/upload/file/imappImgSearch", "imapptoc/center/upload/file/imappImgSearch", header, params, file, fileName, new OnNetworkResponse() {
            @Override
            public void OnNetworkFail(@NotNull String errorMessage) {
                ToastUtil.show(getResources().getString(R.string.upload_image_fail));
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"图搜Error:"+errorMessage);
            }

            @Override
            public void OnNetworkServerError() {
                ToastUtil.show(getResources().getString(R.string.upload_image_fail));
                AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"图搜Error:"+"服务器返回结果出错");
            }

            @Override
            public void OnNetworkSuccess(@NotNull String response) {
                LogUtil.d("imappImgSearch------"+response);
                try {
                    // No status field is checked on this path. Any response that parses leads to
                    // cleanup and the result page.
                    AvatorInfo info = new Gson().fromJson(response, AvatorInfo.class);
                    if (!TextUtils.isEmpty(IMAGE_SELECT_PATH)) {
                        FileUtils.delete(IMAGE_SELECT_PATH);
                    }
                    if (!TextUtils.isEmpty(SIMPLECROPVIEW_PATH)) {
                        FileUtils.delete(SIMPLECROPVIEW_PATH);
                    }

                    FileUtils.delete(getPath());
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"图搜图片上传成功，跳转至结果页");
                    Intent intent = new Intent(ResultActivity.this, GoToWebActivity.class);
                    intent.putExtra("data", info.getData());
                    startActivity(intent);
                    RxActivity.instance.finish();
                    ResultActivity.this.finish();
                } catch (IllegalStateException | JsonParseException e) {
                    ToastUtil.show(getResources().getString(R.string.get_search_result_fail));
                    AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"图搜Error:"+"获取上传图片结果出错"+e.getMessage());
                    e.printStackTrace();
                }
            }

        });
    }


    /**
     * Runs after loading. A null bitmap or a failed save shows the upload-failure toast; otherwise
     * the saved path is recorded and compression is scheduled.
     */
    public void confirm(final Bitmap image) {
        String img_path = null;
        if (image != null) {
            // Saves under the app cache plus PATH_TEMP_SELECTOR. A null return means the save
            // failed.
            img_path = ImageUtil.saveImage(image,MyApplication.getApplication().FILE_IMAGE_CACHE.getAbsolutePath() + MyApplication.PATH_TEMP_SELECTOR);
        }
        if (img_path != null) {
            IMAGE_SELECT_PATH = img_path;
            final File file = new File(img_path);
            // The Handler uses the calling thread's looper, so confirm needs a looper thread,
            // which is the main thread in both callers here. Compression starts 2000 ms later
            // while the scan line keeps moving.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<File> faceSet = new ArrayList<>();
                    faceSet.add(file);
                    withLs(faceSet);
                }
            }, 2000);

        }else{
            ToastUtil.show(getResources().getString(R.string.upload_image_fail));
        }
    }

    /**
     * Luban's output directory under the app cache. mkdirs creates it on first use and returns
     * false if it already exists; either way the same path is returned.
     */
    private String getPath() {
        String path = MyApplication.getApplication().FILE_IMAGE_CACHE.getAbsolutePath() + MyApplication.PATH_TEMP_LUBAN;
        File file = new File(path);
        if (file.mkdirs()) {
        }
        return path;
    }

    /**
     * Luban leaves files under 100 KB uncompressed (ignoreBy) and writes its output into
     * getPath(). Each file reported to onSuccess is uploaded with the token saved under "token" in
     * SpUtils.
     */
    private <T> void withLs(List<T> list) {
        //过滤点
        Luban.with(this)
                .load(list)
                .ignoreBy(100)
                .setTargetDir(getPath())
                .setFocusAlpha(false)
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String path) {
                        // Returns false for empty paths and for names ending in .gif in any letter
                        // case, so those are not compressed.
                        return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                    }
                })
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file, String fileName) {
                        Log.i(TAG, file.getAbsolutePath());
                        Map<String, String> params = new HashMap<>();
                        params.put("token", SpUtils.getString(ResultActivity.this, "token"));
                        // No header map is sent, and the compressed file's own name is used as the
                        // upload file name.
                        UploadQrcode(null, params, file, file.getName());
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                }).launch();
    }

    /**
     * 播放线条向上向下滚动
     */
    public void Translate() {
        Display currentDisplay = getWindowManager().getDefaultDisplay();//获取屏幕当前分辨率
        Point pt = new Point();
        currentDisplay.getSize(pt);
        AnimationSet set = new AnimationSet(true);

        // The line travels from y=100 to 100 px above the bottom of the screen. On a screen 2340
        // px tall, that is from 100 to 2240.
        int hight = pt.y - 100;
        TranslateAnimation translateDown = new TranslateAnimation(0, 0, 100, hight);
        translateDown.setDuration(2000);
        set.addAnimation(translateDown);
        set.setFillAfter(true);
        set.setFillBefore(false);
        //set the start time of the animation.
        set.setStartOffset(500);
        // Each pass lasts 2000 ms after a 500 ms start offset, and fillAfter keeps the line at its
        // end position when the animation stops.
        set.setRepeatCount(30);
        mScanHorizontalLineImageView.startAnimation(set);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain or loss. It replaces Translate's animation with a 3000 ms move
        // from y=100 to the screen height minus 100, repeated without end.
        super.onWindowFocusChanged(hasFocus);
        Display currentDisplay = getWindowManager().getDefaultDisplay();//获取屏幕当前分辨率
        Point pt = new Point();
        currentDisplay.getSize(pt);

        int[] l = new int[2];
        mImageView.getLocationInWindow(l);
        int left = mImageView.getLeft();
        int right = mImageView.getRight();
        int top = mImageView.getTop();
        int bottom = mImageView.getBottom();
        int up = pt.y - 100;

        TranslateAnimation translateDown = new TranslateAnimation(0, 0, 100, up);
        translateDown.setDuration(3000);
        translateDown.setRepeatCount(Animation.INFINITE);


        mScanHorizontalLineImageView.setAnimation(translateDown);
        // startNow sets the start time to the current time, so the new animation begins at once.
        translateDown.startNow();

    }
}

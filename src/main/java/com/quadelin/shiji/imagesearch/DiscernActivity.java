/*
 * Shows the image at the "img_path" extra with a scan line moving over it. After 2000 ms it
 * uploads that file with the stored token to the image-search endpoint. On success it parses the
 * reply into AvatorInfo, opens GoToWebActivity with its data, and finishes both
 * RxActivity.instance and itself; on failure it shows a toast. QrcodeCallback does the same
 * hand-off for a StringCallback-based request, but it checks the status first.
 */
package com.quadelin.shiji.imagesearch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.quadelin.model.AvatorInfo;
import com.quadelin.shiji.R;
import com.quadelin.shiji.imagesearch.utils.ImageUtil;
import com.quadelin.shiji.imagesearch.view.ClipImageView;
import com.quadelin.shiji.simplecropview.RxActivity;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.ToastUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.jetbrains.annotations.NotNull;

public class DiscernActivity  extends AppCompatActivity {

    private static final String TAG = DiscernActivity.class.getSimpleName();
    public static DiscernActivity instance = null;

    private ImageView mScanHorizontalLineImageView;
    private ClipImageView imageView;
    /**
     * Created when the activity is constructed on the main thread, so delayed tasks run there and
     * can touch views.
     */
    private final Handler mHandler = new Handler();

    private void UploadQrcode(Map<String, String> headers, Map<String, String> params, File file, String fileName) {

        NetworkUtil.Companion.getInstance().doHttpPost("https://shop.example/imapptoc/center/upload/file/imappImgSearch", "imapptoc/center/upload/file/imappImgSearch", params, headers, file, fileName, new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NotNull String response) {
                // There is no status check on this path: any reply that parses leads to
                // GoToWebActivity.
                AvatorInfo convert = new Gson().fromJson(response, AvatorInfo.class);
                Intent intent = new Intent(DiscernActivity.this, GoToWebActivity.class);
                intent.putExtra("data", convert.getData());
                startActivity(intent);
                // Relies on RxActivity.instance having been set earlier; if it is null, this line
                // throws.
                RxActivity.instance.finish();
                DiscernActivity.this.finish();

            }

            @Override
            public void OnNetworkFail(@NotNull String error) {
                ToastUtil.show(getResources().getString(R.string.upload_image_fail));
            }

            @Override
            public void OnNetworkServerError() {
                ToastUtil.show(getResources().getString(R.string.upload_image_fail));
            }
        });

    }
    /**
     * Moves the scan line from imageView's top to its bottom over 2000 ms, after a 2000 ms start
     * offset. onWindowFocusChanged later gives the same view a new animation, which replaces this
     * one.
     */
    public void Translate() {
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation animation = new TranslateAnimation(0, 0, imageView.getTop(),
                imageView.getBottom());
        animation.setDuration(2000);
        set.addAnimation(animation);//将动画类设置进动画集合中
        set.setFillAfter(true);//使用最后的状态
        set.setFillBefore(false);//不用pre状态
        set.setStartOffset(2000);//设置动画开始时间为两秒后，开始转换
        // 30 repeats of the set.
        set.setRepeatCount(30);
        mScanHorizontalLineImageView.startAnimation(set);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);//界面展示扫描动画
        instance = this;
        setContentView(R.layout.activity_discern);
        imageView = (ClipImageView) findViewById(R.id.process_img);
        mScanHorizontalLineImageView = (ImageView) findViewById(R.id.hor_imageview);
        // "img_path" is required, because a null path makes the File constructor throw.
        String mImgPath = getIntent().getStringExtra("img_path");
        File imageFile = new File(mImgPath);
        String fileName = imageFile.getName();
        LogUtil.d("filessss=", imageFile.toString() + "fileName=" + fileName);
        Bitmap bitmap = ImageUtil.decodeSampledBitmapFromFile(mImgPath, 720, 1080);
        if (bitmap != null) {
            imageView.setBitmapData(bitmap);
        } else {
            // finish does not end onCreate, so the animation and the delayed upload are still set
            // up; onDestroy then removes the pending upload.
            finish();
        }
        Translate();
        Log.i(TAG, imageFile.getAbsolutePath());

        Map<String, String> params = new HashMap<>();
        params.put("token", SpUtils.getString(DiscernActivity.this, "token"));
        // The upload waits 2000 ms so the scan animation is seen first; onDestroy drops it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UploadQrcode(null, params, imageFile, imageFile.getName());
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message, so the delayed upload cannot
        // run after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs on every focus change, whether focus is gained or lost, and each time builds a fresh
     * animation from the current layout. For example, with top 100 and bottom 900, the line moves
     * from 100 to 900 pixels below its own position, with x shifted by getLeft, over 3000 ms.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int[] startLoc = new int[2];
        imageView.getLocationInWindow(startLoc);
        int startX = imageView.getLeft();
        int endX = imageView.getRight();
        int startY = imageView.getTop();
        int endY = imageView.getBottom();

        // 水平位置不变，只做纵向扫描
        Animation mAnimation = new TranslateAnimation(startX, startX, startY, endY);
        mAnimation.setDuration(3000);
        // -1 is Animation.INFINITE.
        mAnimation.setRepeatCount(-1);  //无限重复，传参数为n，则动画播放n+1次
        mScanHorizontalLineImageView.setAnimation(mAnimation);
        mAnimation.startNow();
    }

    /**
     * Sets the title during the request, logs progress and errors, and on status 1 performs the
     * same hand-off as the upload in UploadQrcode.
     */
    public class QrcodeCallback extends StringCallback {

        @Override
        public void onBefore(Request request, int id) {
            DiscernActivity.this.setTitle("loading...");
        }

        @Override
        public void onAfter(int id) {
            DiscernActivity.this.setTitle("Sample-okHttp");
        }

        @Override
        public void inProgress(float progress, long total, int id) {
            Log.e(TAG, "inProgress:" + progress);
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            e.printStackTrace();
            Log.e(TAG, "onError:" + e.getMessage());

        }

        @Override
        public void onResponse(String response, int id) {
            Log.e(TAG, "onResponse:" + response);

            AvatorInfo convert = new Gson().fromJson(response, AvatorInfo.class);
            // Any status other than 1 shows the failure toast and leaves this screen open.
            if (convert.getStatus() == 1) {
                Intent intent = new Intent(DiscernActivity.this, GoToWebActivity.class);
                intent.putExtra("data", convert.getData());
                startActivity(intent);
                RxActivity.instance.finish();
                DiscernActivity.this.finish();
            } else {
                ToastUtil.show(getResources().getString(R.string.upload_image_fail));
            }
            // This check is separate from the status check: ids 100 and 101 each show a toast,
            // even after finish has been called above.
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

}

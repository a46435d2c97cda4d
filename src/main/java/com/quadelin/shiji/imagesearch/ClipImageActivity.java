/*
 * Shows one picked image for cropping in a ClipImageView, saves the crop to the app's image cache,
 * and uploads that file with the stored token to the image-search endpoint. When the server
 * answers with status 1, it returns the response's data string as the "url" extra under
 * CLIPIMAGE_RESULT_CODE. Callers start it through the openActivity overloads, which build the
 * extras with dataPackages and use startActivityForResult. onCreate reads the first path of the
 * "selected" list. Cancel finishes without setting a result.
 */
package com.quadelin.shiji.imagesearch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.imagesearch.utils.ImageUtil;
import com.quadelin.shiji.imagesearch.utils.StringUtils;
import com.quadelin.shiji.imagesearch.view.ClipImageView;
import com.quadelin.shiji.web.NetworkUtil;
import com.quadelin.shiji.web.OnNetworkResponse;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.SpUtils;
import com.quadelin.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public  class ClipImageActivity extends AppCompatActivity{

    private ClipImageView imageView;
    /**
     * 0x1f is 31, the request code callers may pass to openActivity.
     */
    public static final int CLIPIMAGE_REQUEST_CODE = 0x1f;
    /**
     * 0x20 is 32, the result code sent back after a successful upload.
     */
    public static final int CLIPIMAGE_RESULT_CODE = 0x20;
    private ProgressBar mProBar;
    private TextView btnComplete;
    private TextView btnCancel;
    /**
     * Points at the most recently created instance from onCreate; nothing shown here clears it.
     */
    public static ClipImageActivity instance = null;
    /**
     * Filled from the "is_view_image" extra in onCreate.
     */
    private boolean isCameraImage = false;

    private void UploadQrcode(Map<String, String> headers, Map<String, String> params, File file, String fileName) {

        // The progress bar stays visible until one of the three callbacks below hides it.
        mProBar.setVisibility(View.VISIBLE);
        // Sends the file along with params, which carry the token; confirm passes null for
        // headers.
        NetworkUtil.Companion.getInstance().doHttpPost("https://shop.example/imapptoc/center/upload/file/imappImgSearch", "imapptoc/center/upload/file/imappImgSearch", params, headers, file, fileName, new OnNetworkResponse() {
            @Override
            public void OnNetworkSuccess(@NotNull String response) {
                mProBar.setVisibility(View.GONE);
                LogUtil.d("response----" + response);
                try {
                    JSONObject object = new JSONObject(response);
                    // Only status 1 counts as success; a missing status reads as 0 through optInt
                    // and ends in the failure toast.
                    if (object.optInt("status") == 1) {
                        String data = object.optString("data");
                        // Reuses the launching intent, so the caller gets back its original extras
                        // plus "url".
                        Intent intent = getIntent();
                        intent.putExtra("url", data);
                        setResult(CLIPIMAGE_RESULT_CODE, intent);
                        ClipImageActivity.this.finish();
                    } else {
                        ToastUtil.show("图片上传失败，请重试");
                    }

                } catch (JSONException e) {
                    // A body that is not JSON goes to OnNetworkServerError instead, so this only
                    // prints a trace.
                    e.printStackTrace();
                }

            }

            @Override
            public void OnNetworkFail(@NotNull String error) {
                mProBar.setVisibility(View.GONE);
                ToastUtil.show(getResources().getString(R.string.upload_image_fail));
            }

            @Override
            public void OnNetworkServerError() {
                // A server error, such as a body that is not JSON, hides the progress bar and
                // shows a toast.
                mProBar.setVisibility(View.GONE);
                ToastUtil.show(getResources().getString(R.string.upload_image_fail));
            }
        });

    }

    /**
     * The bitmap is saved and then recycled, so it cannot be drawn after this call. If the bitmap
     * is null or the save yields an empty path, nothing is uploaded and no message is shown.
     */
    private void confirm(Bitmap clipedBitmap) {

        String path = null;
        if (clipedBitmap != null) {
            path = ImageUtil.saveImage(clipedBitmap, MyApplication.getApplication().FILE_IMAGE_CACHE.getAbsolutePath() + MyApplication.PATH_TEMP_SELECTOR);
           // Frees the pixel memory once the bitmap is on disk, because from here on only the
           // saved file is uploaded.
           clipedBitmap.recycle();
            clipedBitmap = null;
        }

        if (StringUtils.isNotEmptyString(path)) {
            List<String> filepath = new ArrayList<>();
            filepath.add(path);

           File file = new File(path);

            Map<String, String> params = new HashMap<>();
            // The token is read from shared preferences and sent as a form parameter.
            params.put("token", SpUtils.getString(ClipImageActivity.this, "token"));
            UploadQrcode(null, params, file, file.getName());
        }
    }

    /**
     * @param requestCode  标识
     * @param isCameraImage 是否显示相机图标
     * @param isPreview      是否预览
     * @param selected       默认选择
     */
    public static Bundle dataPackages(int requestCode, boolean isCameraImage, boolean isPreview, ArrayList<String> selected) {
        // isCameraImage is stored under "is_view_image" and isPreview under "is_camera"; onCreate
        // reads "is_view_image" back into isCameraImage.
        Bundle mBundle = new Bundle();
        mBundle.putInt("requestCode", requestCode);
        mBundle.putBoolean("is_view_image", isCameraImage);
        mBundle.putBoolean("is_camera", isPreview);
        mBundle.putStringArrayList("selected", selected);
        return mBundle;
    }

    private void initView() {
        imageView = (ClipImageView) findViewById(R.id.process_img);
        mProBar = (ProgressBar) findViewById(R.id.progressbar);
        btnComplete = (TextView) findViewById(R.id.btn_ok);
        btnCancel = (TextView) findViewById(R.id.btn_cancel);

        btnComplete.setOnClickListener(new View.OnClickListener() {

            //裁剪图片点击"确定"
            @Override
            public void onClick(View v) {
                // Without a drawable there is nothing to clip, so the user gets a retry toast
                // instead.
                if (imageView.getDrawable() != null) {
                    confirm(imageView.clipImage());
                } else {
                    ToastUtil.show("图片裁剪失败，请重试");
                }
            }
        });

        //取消裁剪
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("just finish");
                finish();
            }
        });
    }

    /**
     * There are three overloads, one each for an Activity, an androidx Fragment and a framework
     * Fragment. In each case the result goes back to the object that made the call.
     */
    public static void openActivity(Activity activity, int requestCode, boolean isCameraImage, boolean isPreview, ArrayList<String> selected) {
        Intent intent = new Intent(activity, ClipImageActivity.class);
        Bundle bundle = dataPackages(requestCode, isCameraImage, isPreview, selected);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openActivity(Fragment fragment, int requestCode, boolean isCameraImage, boolean isPreview, ArrayList<String> selected) {
        // The androidx overload takes its context from getContext, while the framework overload
        // below uses getActivity.
        Intent intent = new Intent(fragment.getContext(), ClipImageActivity.class);
        Bundle bundle = dataPackages(requestCode, isCameraImage, isPreview, selected);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void openActivity(android.app.Fragment fragment, int requestCode, boolean isCameraImage, boolean isPreview, ArrayList<String> selected) {
        Intent intent = new Intent(fragment.getActivity(), ClipImageActivity.class);
        Bundle bundle = dataPackages(requestCode, isCameraImage, isPreview, selected);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, requestCode);
    }

    private void setStatusBarColor() {
        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 设置状态栏颜色
            Window window = getWindow();
            // The window must draw the system bar backgrounds, or setStatusBarColor has no visible
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#373c3d"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_clipimage);
        //获取传值
        Intent intent = getIntent();
        setStatusBarColor();
        // initView has to come after setContentView, because findViewById needs the inflated
        // layout.
        initView();

        //获取图片路径，显示图片
        Bundle bundle = intent.getExtras();
        // Requires the "selected" extra to hold at least one path; a missing bundle or an empty
        // list throws here.
        ArrayList<String> selected = bundle.getStringArrayList("selected");
        isCameraImage = intent.getBooleanExtra("is_view_image", false);
        // Passes 720 and 1080 as the requested size. A null result means the image could not be
        // loaded, so the screen closes.
        Bitmap bitmap = ImageUtil.decodeSampledBitmapFromFile(selected.get(0), 720, 1080);
        if (bitmap != null) {
            imageView.setBitmapData(bitmap);
        } else {
            finish();
        }
    }
}

package com.quadelin.shiji.simplecropview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.imagesearch.utils.ImageUtil;
import com.quadelin.shiji.imagesearch.view.ClipImageView;
import com.quadelin.utils.ToastUtil;

import java.io.File;

/**
 * Crop step of the image search. Shows the image from the "img_path" argument in a ClipImageView;
 * "OK" saves the square under the overlay and has RxActivity search it (ResultActivity). When no
 * crop can be made the whole image is searched instead (DiscernActivity). Cancel closes RxActivity.
 */
public class RxFragment extends Fragment {

    private ClipImageView mClipView;
    private TextView mBtnOk;
    private String mImgPath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImgPath = requireArguments().getString("img_path", "");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_clipimage, container, false);
        mClipView = view.findViewById(R.id.process_img);
        mBtnOk = view.findViewById(R.id.btn_ok);
        mBtnOk.setOnClickListener(v -> crop());
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> requireActivity().finish());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bounded like the other search screens, so a large photo does not exhaust memory.
        Bitmap bitmap = ImageUtil.decodeSampledBitmapFromFile(mImgPath, 720, 1080);
        if (bitmap == null) {
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "图搜Error:" + "裁剪图片解码失败");
            ToastUtil.show(getString(R.string.select_image_error));
            requireActivity().finish();
            return;
        }
        mClipView.setBitmapData(bitmap);
    }

    @Override
    public void onResume() {
        super.onResume();
        // RxActivity stays open under ResultActivity; after a failed search the user may crop again.
        mBtnOk.setEnabled(true);
    }

    private void crop() {
        RxActivity host = (RxActivity) requireActivity();
        mBtnOk.setEnabled(false);
        String croppedPath = null;
        if (mClipView.getDrawable() != null) {
            Bitmap cropped = mClipView.clipImage();
            if (cropped != null) {
                croppedPath = ImageUtil.saveImage(cropped,
                        MyApplication.getApplication().FILE_IMAGE_CACHE.getAbsolutePath() + MyApplication.PATH_TEMP_SELECTOR);
                cropped.recycle();
            }
        }
        if (croppedPath != null) {
            host.startResultActivity(Uri.fromFile(new File(croppedPath)));
        } else {
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "图搜Error:" + "裁剪失败，使用原图搜索");
            host.startDiscernActivityActivity(Uri.fromFile(new File(mImgPath)));
        }
    }
}

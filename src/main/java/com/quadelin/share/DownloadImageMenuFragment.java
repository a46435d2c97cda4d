/*
 * Dialog with a save button and a cancel button for one image, whose URL arrives in the fragment
 * arguments under "url". onCreate reads the URL. onCreateView styles the dialog window as
 * full-screen and transparent and inflates the menu layout. onClick dismisses the dialog and, for
 * the save button, passes the URL to ImageDownLoadUtil along with the application's thread pool
 * and image directory. The download callbacks show a toast on success or failure.
 */
package com.quadelin.share;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.utils.ImageDownLoadUtil;
import com.quadelin.utils.LogUtil;
import com.quadelin.utils.ToastUtil;

import java.util.ArrayList;

public class DownloadImageMenuFragment extends DialogFragment implements View.OnClickListener {
    private TextView mBtnSave;
    private TextView mBtnCancel;
    private String mDownloadUrl;


    private void setupViews(View view) {
        mBtnSave = view.findViewById(R.id.txt_download);
        mBtnSave.setOnClickListener(this);
        mBtnCancel = view.findViewById(R.id.txt_cancel);
        mBtnCancel.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Dismissing first closes the menu for either button before any download starts.
        this.dismiss();
        if (view.getId() == R.id.txt_download) {

            ArrayList<String> downloadUrl = new ArrayList<>();
            LogUtil.d("mDownloadUrl---" + mDownloadUrl);
            // The utility takes a list, so the single URL is wrapped in a one-element list. The
            // URL is an empty string when no argument was given.
            downloadUrl.add(mDownloadUrl);
            String savaImageDir = MyApplication.getApplication().getImageDir();
            ImageDownLoadUtil.doDownloadImage(getActivity(), MyApplication.getApplication().mThreadPool, downloadUrl, savaImageDir,new ImageDownLoadUtil.OnImageLoaded() {
                @Override
                public void onDownloadComplete(ArrayList<String> downloadUrl) {
                    // The success toast appears only when the callback passes back a non-empty
                    // list.
                    if(null != downloadUrl && !downloadUrl.isEmpty()){
                        ToastUtil.show(getActivity(),MyApplication.getAppContext().getResources().getString(R.string.save_to_gallery));
                    }
                }

                @Override
                public void onDownloadFailure() {

                    ToastUtil.show(MyApplication.getAppContext().getResources().getString(R.string.image_has_download));
                }


            });

        } else if (view.getId() ==R.id.txt_cancel) {
            this.dismiss();
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getString with a default also returns the default when the key maps to null, so
        // mDownloadUrl is never null.
        mDownloadUrl = bundle!=null?bundle.getString("url",""):"";

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // The no-title feature must be requested before the dialog's content view is set, which is
        // why the window styling happens here. The styling is skipped when there is no dialog.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Window window = getDialog().getWindow();
            View decorView = window.getDecorView();
            decorView.setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().setCancelable(true);
        }
        View view = inflater.inflate(R.layout.dialog_image_browse_menu, null);
        setupViews(view);
        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // FragmentManager.isDestroyed exists only from API 17, hence the version guard. A
        // destroyed manager makes show return without showing anything.
        if (Build.VERSION.SDK_INT > 16 && manager.isDestroyed()) {
            return;
        }
        try {
            // Removing this instance first lets a repeated show call on the same fragment avoid an
            // already-added error. Any exception is printed, and the dialog then does not appear.
            manager.beginTransaction().remove(this).commit();
            super.show(manager, tag);
            VdsAgent.showDialogFragment(this, manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

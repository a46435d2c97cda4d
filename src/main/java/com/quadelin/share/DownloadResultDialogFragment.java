/*
 * Dialog with a share button and a close button. onCreateView gives it a transparent, full-screen
 * window and inflates its layout. onClick dismisses the dialog and copies four product and page
 * values from the arguments into fields. For the share button, it also sends a GrowingIO event
 * built from those values through GrowingIOHelper. show uses the same remove-then-show pattern as
 * the image menu dialog.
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
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.shiji.R;
import com.quadelin.utils.event.GrowingIOHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class DownloadResultDialogFragment extends DialogFragment implements View.OnClickListener{
    private Button mBtnShare;
    private ImageButton mBtnClose;

    /**
     * The empty-string defaults last only while no arguments exist. With arguments present,
     * getString sets a field to null when its key is missing.
     */
    String productSpuId = "", saleSpuId = "", pageSource = "", parentAreaCode = "";

    private void setupViews(View view) {

        mBtnShare = view.findViewById(R.id.dlg_share);
        mBtnShare.setOnClickListener(this);

        mBtnClose = view.findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(this);
    }
    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Both buttons dismiss the dialog, and the close button does nothing else.
        this.dismiss();
        Bundle bundle = getArguments();
        if (bundle != null) {
            productSpuId = bundle.getString("product_spu_id");
            saleSpuId = bundle.getString("sale_spu_id");
            pageSource = bundle.getString("page_source");
            parentAreaCode = bundle.getString("parent_area_code");

        }
        if(view.getId()==R.id.dlg_share){
            try {
                // JSONObject.put with a null value removes the key, so a value that was null in
                // the arguments is simply left out of the event.
                JSONObject params = new JSONObject();
                params.put("pageName_var", "图片下载完成");
                params.put("flowName_var", "分享朋友圈");
                params.put("product_spu_id", productSpuId);
                params.put("sale_spu_id", saleSpuId);
                params.put("page_source", pageSource);
                params.put("parent_area_code", parentAreaCode);
                params.put("environment", "production");
                GrowingIOHelper.gioUplaod("分享朋友圈", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(bundle !=null){
                ArrayList<String> imageurls = bundle.getStringArrayList("imageurls");
                String desc = bundle.getString("desc");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Same window setup as the image menu: no title, transparent background, no decor padding,
        // match-parent size, and cancellable by touching outside.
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
        View view = inflater.inflate(R.layout.dialog_imagedownload, null);
        setupViews(view);
        return view;
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        // isDestroyed needs API 17 or later. Removing this instance before show prevents an
        // already-added error on a repeated call, and any failure is only printed.
        if (Build.VERSION.SDK_INT > 16 && manager.isDestroyed()) {
            return;
        }
        try {
            manager.beginTransaction().remove(this).commit();
            super.show(manager, tag);
            VdsAgent.showDialogFragment(this, manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

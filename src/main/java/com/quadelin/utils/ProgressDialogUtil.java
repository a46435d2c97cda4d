/*
 * Shows and hides a single app-wide blocking progress dialog kept in one static field.
 * showProgressDialog first dismisses any dialog still showing, then inflates the progress layout,
 * tints its spinner with the accent colour, shows it as a non-cancelable AlertDialog and sizes its
 * window. Callers pair each show with hideProgressDialog.
 */
package com.quadelin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;

public class ProgressDialogUtil {
    /**
     * Holds the one dialog currently tracked; each show replaces it, so two screens cannot keep
     * separate dialogs here.
     */
    private static AlertDialog mDialog;

    public static void hideProgressDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            // Cleared only after a dismiss; a dialog that exists but is no longer showing stays
            // referenced until the next show overwrites it.
            mDialog = null;
        }
    }

    public static void showProgressDialog(Activity activity) {
        hideProgressDialog();
        showProgress(activity);
    }

    private static void showProgress(Activity activity) {
        View view = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.fragment_progress_dialog, null);
        view.setPadding(10, 10, 10, 10);
        ProgressBar progressBar = view.findViewById(R.id.progress);
        // SRC_IN keeps the spinner's shape and replaces its colour with the accent colour.
        progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(com.rich.oauth.R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        mDialog = builder.create();
        mDialog.setCancelable(false);
        mDialog.show();
        VdsAgent.showDialog(mDialog);
        // Window attributes are read after show(), once the dialog's window is set up; width and
        // height are in pixels, giving a fixed 280 by 280 box.
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        params.width = 280;
        params.height = 280;
        mDialog.getWindow().setAttributes(params);
    }
}

/*
 * Shows a short Snackbar whose default look is replaced by a custom toast layout. The snackbar's
 * own view is made transparent, flat and padding-free, then sized and anchored at the bottom
 * centre. A message TextView is filled in, and an optional clickable subtext is revealed when a
 * callback is supplied.
 */
package com.quadelin.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.quadelin.shiji.R;

public class SnackBarUtil {

    public static void show(Activity activity, View parentView, String msg, String subText, SnackBarOnClick click) {
        // The built-in text is empty because all visible content comes from the inflated
        // toast_view added later.
        Snackbar snackbar = Snackbar.make(parentView, "", Snackbar.LENGTH_SHORT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation exists only from API 21, so older devices skip this; a zero elevation
            // removes the shadow behind the transparent background.
            snackbar.getView().setElevation(0);
        }
        snackbar.getView().setBackgroundColor(Color.TRANSPARENT);
        snackbar.getView().setPadding(0, 0, 0, 0);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        // The fixed 128 by 32 size is in pixels, and it replaces the snackbar's own layout params.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(128, 32);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.bottomMargin = 8;
        layout.setLayoutParams(params);
        View childView = LayoutInflater.from(activity).inflate(R.layout.toast_view, null);
        TextView mTextView = (TextView) childView.findViewById(R.id.textView);
        mTextView.setText(msg);
        // The subtext is shown only when both the text and the click callback are non-null;
        // otherwise it keeps its layout visibility.
        if (subText != null && click != null) {
            TextView mTextViewSub = (TextView) childView.findViewById(R.id.textViewSub);
            mTextViewSub.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(mTextViewSub, View.VISIBLE);
            mTextViewSub.setText(subText);
            // The listener hands the snackbar to the callback, so the caller can dismiss it or act
            // on it.
            mTextViewSub.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                if (click != null) {
                    click.subTvClickEvent(snackbar);
                }
            });
        }
        layout.addView(childView);
        snackbar.show();
    }

    /**
     * Callback for a tap on the subtext; it receives the Snackbar that is showing.
     */
    public interface SnackBarOnClick {
        void subTvClickEvent(Snackbar snackbar);
    }
}

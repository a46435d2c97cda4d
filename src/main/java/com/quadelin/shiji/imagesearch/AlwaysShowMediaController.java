package com.quadelin.shiji.imagesearch;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;

/**
 * A MediaController that stays on screen: once shown it ignores the timeout and the hide calls
 * that VideoView makes on taps. It goes away only with its anchor view (when the page closes) or
 * with the back key, which then also reaches the page.
 */
public class AlwaysShowMediaController extends MediaController {

    public AlwaysShowMediaController(Context context) {
        super(context);
    }

    /**
     * A timeout of 0 keeps the controller up until it is removed.
     */
    @Override
    public void show(int timeout) {
        super.show(0);
    }

    @Override
    public void hide() {
        // Stays shown; see dismiss().
    }

    /**
     * Removes the controller's window when the anchor leaves its window, so a closing page does
     * not leak it.
     */
    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        if (view != null) {
            view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * The controller's window takes key focus, so back arrives here rather than at the page. It
     * removes the controller and hands the back press on to the activity it was built with.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                dismiss();
                ((Activity) getContext()).onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void dismiss() {
        super.hide();
    }
}

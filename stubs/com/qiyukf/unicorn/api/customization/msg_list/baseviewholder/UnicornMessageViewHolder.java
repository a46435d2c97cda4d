package com.qiyukf.unicorn.api.customization.msg_list.baseviewholder;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.qiyukf.nimlib.sdk.msg.model.IMMessage;

/**
 * Stand-in for the Qiyu SDK's UnicornMessageViewHolder (not served here): the base of the app's
 * custom message bubbles. The stand-in service screen shows a message with the holder registered
 * for its attachment (YSFOptions.viewHolders): inflate puts the holder's layout into a frame beside
 * a sending-progress bar and runs inflateFindView, then bind runs bindContentView.
 */
public abstract class UnicornMessageViewHolder {

    /** The message being shown. */
    protected IMMessage message;

    /** The bubble's sending-progress indicator. */
    protected View progressBar;

    private View view;

    public abstract void bindContentView(IMMessage message, Context context);

    public abstract void inflateFindView();

    public abstract int getViewHolderResId();

    /** Background of a received bubble; 0 keeps the default. */
    protected int leftBackground() {
        return 0;
    }

    /** Background of a sent bubble; 0 keeps the default. */
    protected int rightBackground() {
        return 0;
    }

    protected <T extends View> T findViewById(int id) {
        return view == null ? null : view.findViewById(id);
    }

    /** Inflates getViewHolderResId() with a progress bar beside it, then runs inflateFindView. */
    public View inflate(Context context) {
        FrameLayout frame = new FrameLayout(context);
        frame.addView(LayoutInflater.from(context).inflate(getViewHolderResId(), frame, false));
        ProgressBar bar = new ProgressBar(context);
        frame.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progressBar = bar;
        view = frame;
        inflateFindView();
        return frame;
    }

    /** Shows the message in the inflated view. */
    public void bind(IMMessage message, Context context) {
        this.message = message;
        bindContentView(message, context);
    }
}

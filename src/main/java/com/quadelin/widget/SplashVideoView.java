package com.quadelin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

/**
 * The launch video's view. Unlike a plain VideoView, which shrinks to the video's aspect ratio,
 * it always takes the whole space its parent offers, so the splash video covers the screen (the
 * player crops it with VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING). setAudioFocusRequest is
 * VideoView's own (API 26+); callers pass AUDIOFOCUS_NONE so the silent splash does not pause
 * music already playing.
 */
public class SplashVideoView extends VideoView {

    public SplashVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = View.getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}

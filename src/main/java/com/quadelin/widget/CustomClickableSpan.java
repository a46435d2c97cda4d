package com.quadelin.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * A clickable span drawn in a fixed colour and without the default underline. Callers subclass it
 * and implement onClick.
 */
public abstract class CustomClickableSpan extends ClickableSpan {

    private final int mColor;

    public CustomClickableSpan(@ColorInt int color) {
        this.mColor = color;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(mColor);
        ds.setUnderlineText(false);
    }
}

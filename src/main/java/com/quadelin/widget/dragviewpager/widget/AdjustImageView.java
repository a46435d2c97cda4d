/*
 * An image view that, when adjustViewBounds is on and exactly one dimension is fixed, computes the
 * other dimension from the drawable's aspect ratio. Inside a scrolling ancestor the computed size
 * is used as is; elsewhere it is clamped to the size the parent offers. In all other cases
 * measuring is left to the superclass.
 */
package com.quadelin.widget.dragviewpager.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

public class AdjustImageView extends AppCompatImageView {
    public AdjustImageView(Context context) {
        super(context);
    }

    public AdjustImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Local copy written by setAdjustViewBounds so that onMeasure can read it.
     */
    boolean adjustViewBounds;

    /**
     * Climbs the ancestor chain and returns true as soon as any ViewGroup asks to delay its
     * children's pressed state.
     */
    public boolean isInScrollingContainer() {
        ViewParent p = getParent();
        while (p != null && p instanceof ViewGroup) {
            if (((ViewGroup) p).shouldDelayChildPressedState()) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }


        if (adjustViewBounds) {
            int dwidth = d.getIntrinsicWidth();
            int dheight = d.getIntrinsicHeight();
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            // Fixed height: width = heightSize * dwidth / dheight. For example, height 600 and a
            // 400x300 drawable give 800; in a scrolling container the result is 800x600, otherwise
            // a 720 width limit clamps it to 720x600.
            if (heightSpecMode == MeasureSpec.EXACTLY && widthSpecMode != MeasureSpec.EXACTLY) {
                // Height has a fixed size, but width does not.  So we need
                // to use the fixed height and compute the width accordingly.
                int width = heightSize * dwidth / dheight;
                if (isInScrollingContainer()) {
                    setMeasuredDimension(width, heightSize);
                } else {
                    setMeasuredDimension(Math.min(width, widthSize),
                            Math.min(heightSize, heightSize));
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode != MeasureSpec.EXACTLY) {
                // Width has a fixed size, but height does not.  So we need
                // to use the fixed width and compute the height accordingly.
                int height = widthSize * dheight / dwidth;
                if (isInScrollingContainer()) {
                    setMeasuredDimension(widthSize, height);
                } else {
                    setMeasuredDimension(Math.min(widthSize, widthSize),
                            Math.min(height, heightSize));
                }
            } else {
                // Both dimensions fixed, or neither fixed: there is no ratio to apply.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        this.adjustViewBounds = adjustViewBounds;
        // The value is also passed on so the superclass's own measuring and scaling logic sees the
        // same setting.
        super.setAdjustViewBounds(adjustViewBounds);
    }
}

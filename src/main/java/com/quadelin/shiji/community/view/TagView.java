package com.quadelin.shiji.community.view;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.quadelin.model.ProductTag;

/**
 * A product tag on an edited image: the tag name on a dark rounded label with a white dot. The
 * view's tag is its ProductTag. A long press starts a drag with a plain-text clip (the tag name)
 * and the view itself as local state; the view hides while its shadow moves, and the drop side
 * (ImageEditActivity) moves it, removes it in the bin or shows it again.
 */
public class TagView extends AppCompatTextView {

    private final ProductTag mProductTag;

    /**
     * Where the label's centre goes inside the image, as fractions of the image's width and
     * height, until DragImageLayout has laid it out there. Only meaningful while mPlacePending.
     */
    private float mPendingX;
    private float mPendingY;
    private boolean mPlacePending;

    public TagView(Context context, String name, ProductTag tag) {
        super(context);
        mProductTag = tag;

        setText(name);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxWidth(dp2px(160));
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp2px(8), dp2px(4), dp2px(10), dp2px(4));

        GradientDrawable background = new GradientDrawable();
        background.setColor(0x99000000);
        background.setCornerRadius(dp2px(12));
        setBackground(background);

        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.WHITE);
        dot.setSize(dp2px(6), dp2px(6));
        setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
        setCompoundDrawablePadding(dp2px(6));

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return startTagDrag();
            }
        });
    }

    /**
     * The ProductTag this label stands for; the same object is returned every time, and
     * DragImageLayout writes the label's position into it.
     */
    @Override
    public ProductTag getTag() {
        return mProductTag;
    }

    private boolean startTagDrag() {
        ClipData clipData = ClipData.newPlainText(mProductTag.getTagName(), getText());
        DragShadowBuilder shadow = new DragShadowBuilder(this);
        // The shadow is drawn during this call, so the view can be hidden once the drag has
        // started.
        boolean started = startDragAndDrop(clipData, shadow, this, 0);
        if (started) {
            setVisibility(View.INVISIBLE);
        }
        return started;
    }

    void setPendingPosition(float x, float y) {
        mPendingX = x;
        mPendingY = y;
        mPlacePending = true;
    }

    boolean isPlacePending() {
        return mPlacePending;
    }

    float getPendingX() {
        return mPendingX;
    }

    float getPendingY() {
        return mPendingY;
    }

    void clearPendingPosition() {
        mPlacePending = false;
    }

    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}

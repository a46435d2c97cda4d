/*
 * Spaces RecyclerView items horizontally. The first and last items get a wide side gap, worked out
 * once from the screen width and a 310dp page width. Inner items get a fixed spacing, and every
 * item gets 10 pixels above and below.
 */
package com.quadelin.unicorn.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadelin.utils.UIUtil;

/**
 * @description: 添加分割线
 **/
public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalSpace;
    /**
     * Side gap in dp, computed lazily on the first call. A value of 0 means not yet computed, so a
     * gap that works out to exactly 0 is recomputed on every call.
     */
    private int mLeftPageVisibleWidth;

    public HorizontalSpaceItemDecoration(int horizontalSpace) {
        this.horizontalSpace = horizontalSpace;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Right offset for every item except the last one
        if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
            outRect.right = horizontalSpace;
        }
        if (mLeftPageVisibleWidth == 0) {
            int width = UIUtil.getScreenWidth(view.getContext());
            //页面宽度
            int pageWidth = 310;
            // The screen width minus the page width, converted back to dp and halved. Worked
            // example assuming a density of 3: a 1080px screen minus 930px (310dp) leaves 150px,
            // which is 50dp, so the side gap is 25dp.
            mLeftPageVisibleWidth = (UIUtil.px2dp(view.getContext(), width - UIUtil.dp2px(view.getContext(), pageWidth))) / 2;
        }
        // item position
        int position = parent.getChildAdapterPosition(view);
        // item count
        int count = parent.getAdapter().getItemCount();
        // Both branches pass through dp2px, so horizontalSpace is treated as dp here. In a
        // one-item list, position 0 is also the last item, so it gets the side gap on both sides.
        int leftMargin = (position == 0) ? UIUtil.dp2px(view.getContext(), mLeftPageVisibleWidth) : UIUtil.dp2px(view.getContext(), horizontalSpace);
        int rightMargin = (position == count - 1) ? UIUtil.dp2px(view.getContext(), mLeftPageVisibleWidth) : UIUtil.dp2px(view.getContext(), horizontalSpace);


        super.getItemOffsets(outRect, view, parent, state);
        // Replaces every offset set earlier in this method, including the right offset from the
        // first check.
        outRect.set(leftMargin, 10, rightMargin, 10);
    }
}

package com.quadelin.shiji.community.view;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps of the given size (in dp) around and between the items of a grid (GridLayoutManager).
 * Every column gets the same width: with 3 columns and a 10 dp gap there are 10 dp at both edges
 * and between neighbours, and 10 dp above the first row and below every row.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpaceDp;

    public SpaceItemDecoration(int space) {
        this.mSpaceDp = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mSpaceDp,
                view.getResources().getDisplayMetrics());
        GridLayoutManager gridLayoutManager = (GridLayoutManager) parent.getLayoutManager();
        int spanCount = gridLayoutManager.getSpanCount();
        GridLayoutManager.SpanSizeLookup lookup = gridLayoutManager.getSpanSizeLookup();
        int column = lookup.getSpanIndex(position, spanCount);
        int row = lookup.getSpanGroupIndex(position, spanCount);
        // Shares the (spanCount + 1) gaps so every column loses about the same width, e.g. for
        // 3 columns and a 10 px gap the left/right offsets are 10/3, 7/6 and 4/10.
        outRect.left = space - column * space / spanCount;
        outRect.right = (column + 1) * space / spanCount;
        outRect.top = row == 0 ? space : 0;
        outRect.bottom = space;
    }
}

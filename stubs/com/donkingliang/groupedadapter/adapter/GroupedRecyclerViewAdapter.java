/** Small replacement for GroupedRecyclerViewAdapter (not served): a RecyclerView.Adapter over groups, each an optional header, its children and an optional footer. */
package com.donkingliang.groupedadapter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.donkingliang.groupedadapter.holder.BaseViewHolder;

public abstract class GroupedRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_CHILD = 3;

    protected Context mContext;

    public GroupedRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract boolean hasHeader(int groupPosition);

    public abstract boolean hasFooter(int groupPosition);

    public abstract int getHeaderLayout(int viewType);

    public abstract int getFooterLayout(int viewType);

    public abstract int getChildLayout(int viewType);

    public abstract void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition);

    private int groupSize(int group) {
        return (hasHeader(group) ? 1 : 0) + getChildrenCount(group) + (hasFooter(group) ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0, n = getGroupCount(); g < n; g++) {
            count += groupSize(g);
        }
        return count;
    }

    /** {group, kind, child} for an adapter position; child is -1 for headers and footers. */
    private int[] locate(int position) {
        int start = 0;
        for (int g = 0, n = getGroupCount(); g < n; g++) {
            int size = groupSize(g);
            if (position < start + size) {
                int offset = position - start;
                if (hasHeader(g)) {
                    if (offset == 0) {
                        return new int[] {g, TYPE_HEADER, -1};
                    }
                    offset--;
                }
                if (offset < getChildrenCount(g)) {
                    return new int[] {g, TYPE_CHILD, offset};
                }
                return new int[] {g, TYPE_FOOTER, -1};
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("position " + position + " out of " + start);
    }

    @Override
    public int getItemViewType(int position) {
        // Every header, footer or child gets one of the three fixed type constants. The library
        // lets a subclass override a view-type hook per group or child, but this stub has none, so
        // the layout getters only ever receive 1, 2 or 3.
        return locate(position)[1];
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        if (viewType == TYPE_HEADER) {
            layout = getHeaderLayout(viewType);
        } else if (viewType == TYPE_FOOTER) {
            layout = getFooterLayout(viewType);
        } else {
            layout = getChildLayout(viewType);
        }
        View view = LayoutInflater.from(mContext).inflate(layout, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[1] == TYPE_HEADER) {
            onBindHeaderViewHolder(holder, at[0]);
        } else if (at[1] == TYPE_FOOTER) {
            onBindFooterViewHolder(holder, at[0]);
        } else {
            onBindChildViewHolder(holder, at[0], at[2]);
        }
    }

    /** Rebinds one child of a group. */
    public void notifyChildChanged(int groupPosition, int childPosition) {
        // The positions are not range-checked, so a group or child past the end still notifies
        // whatever position this sum gives. The library's notifyChildChanged skips a position it
        // cannot find.
        int position = (hasHeader(groupPosition) ? 1 : 0) + childPosition;
        for (int g = 0; g < groupPosition; g++) {
            position += groupSize(g);
        }
        notifyItemChanged(position);
    }
}

/*
 * Wraps the default RecyclerView item animator so that each change-animation request is logged,
 * while the default class still runs the animation and returns its result.
 */
package com.quadelin.unicorn.widget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.quadelin.utils.LogUtil;

public class CustomItemAnimator extends DefaultItemAnimator {
    @Override
    public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @Nullable ItemHolderInfo preInfo, @Nullable ItemHolderInfo postInfo) {
        // Only logs here; the returned flag still comes from DefaultItemAnimator.
        LogUtil.d("animateChange");
        return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
    }
}

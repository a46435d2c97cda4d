/*
 * Shows products in named groups: one header per group with its name, then one row per product,
 * and no footers. Every source entry must be a ProductCardGroup, and each child a ProductCard from
 * its product source. Tapping a child flips that card's check flag and refreshes only that row.
 * The list is held by reference, so the selection state lives in the caller's own card objects.
 */
package com.quadelin.shiji.community.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.model.ProductCard;
import com.quadelin.model.ProductCardGroup;
import com.quadelin.shiji.R;

import java.util.ArrayList;

/**
 * T is not checked; every element is cast to ProductCardGroup, so any other type throws
 * ClassCastException when bound or counted.
 */
public class ProductCardListAdapter<T> extends GroupedRecyclerViewAdapter {

    private Context mContext;
    /**
     * Held by reference, not copied, so the caller's edits show after a notify call.
     */
    private ArrayList<T> mSourceEntries;

    public ProductCardListAdapter(Context context, ArrayList<T> sourceEntries) {
        super(context);
        mContext = context;
        mSourceEntries = sourceEntries;
    }

    @Override
    public int getGroupCount() {
        return mSourceEntries == null ? 0 : mSourceEntries.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with an empty product source still shows its header, but no child rows.
        return mSourceEntries == null ? 0 : ((ProductCardGroup) mSourceEntries.get(groupPosition)).getProductSource().size();
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        return true;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public int getHeaderLayout(int viewType) {
        return R.layout.recycler_child_group_name;
    }

    @Override
    public int getFooterLayout(int viewType) {
        // No footer layout; hasFooter returns false for every group.
        return 0;
    }

    @Override
    public int getChildLayout(int viewType) {
        return R.layout.recycler_product_child;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
        ProductCardGroup productGroup = (ProductCardGroup) mSourceEntries.get(groupPosition);
        holder.setText(R.id.group_name, productGroup.getGroupName());
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {
    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, final int groupPosition, final int childPosition) {
        // Both casts have to hold: the entry is a ProductCardGroup and the child is a ProductCard.
        final ProductCard productCard = (ProductCard) ((ProductCardGroup) mSourceEntries.get(groupPosition)).getProductSource().get(childPosition);

        ImageView productImage = (ImageView) holder.get(R.id.rcl_child_img);
        if (productCard.getSaleStatus() == 3) {
            productImage.setImageResource(R.mipmap.ic_sold_out);
        } else {
            Glide.with(mContext).load(productCard.getCoverImg()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(productImage);
        }

        String spuName = productCard.getSpuName() == null ? "" : productCard.getSpuName();
        holder.setText(R.id.rcl_child_name, spuName);

        ImageView checkImage = (ImageView) holder.get(R.id.rcl_child_check);
        // The icon is set on every bind from the model flag, so a reused holder never keeps
        // another card's check state.
        if (productCard.isCheck()) {
            checkImage.setImageResource(R.mipmap.ic_prd_checked);
        } else {
            checkImage.setImageResource(R.mipmap.ic_prd_uncheck);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // The flag changes on the shared card before the refresh, so the rebind draws the
                // new icon. The captured indices stay valid only while no rows are added or
                // removed without a rebind.
                productCard.setCheck(!productCard.isCheck());
                notifyChildChanged(groupPosition, childPosition);
            }
        });
    }
}

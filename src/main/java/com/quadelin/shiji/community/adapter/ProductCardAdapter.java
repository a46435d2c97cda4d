/*
 * Shows product cards as image-and-name rows, and a long press starts a system drag that carries
 * the card's spuId as plain text. A sale status of 3 shows a sold-out icon and skips loading the
 * cover image. The spuId travels on the item view's tag, which bind sets and the long-click
 * handler reads back. The card list is a copy that only setDataSource replaces.
 */
package com.quadelin.shiji.community.adapter;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.quadelin.model.ProductCard;
import com.quadelin.shiji.R;

import java.util.ArrayList;

public class ProductCardAdapter extends RecyclerView.Adapter<ProductCardAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<ProductCard> mProductList = new ArrayList<>();

    public ProductCardAdapter(Context context, ArrayList<ProductCard> productList) {
        mContext = context;
        mProductList.clear();
        mProductList.addAll(productList);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return mProductList == null ? 0 : mProductList.size();
    }

    public void setDataSource(ArrayList<ProductCard> dataSource) {
        mProductList.clear();
        mProductList.addAll(dataSource);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProductCard productCard = mProductList.get(position);
        // Must be set on every bind because the long-click handler reads it back. Its cast to
        // CharSequence requires getSpuId to return a CharSequence such as a String.
        holder.itemView.setTag(productCard.getSpuId());
        // Status 3 uses the local sold-out mipmap with no network load; any other status loads
        // coverImg without disk caching.
        if (productCard.getSaleStatus() == 3) {
            holder.productImage.setImageResource(R.mipmap.ic_sold_out);
        } else {
            Glide.with(mContext).load(productCard.getCoverImg()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(holder.productImage);
        }

        String spuName = productCard.getSpuName() == null ? "" : productCard.getSpuName();
        holder.productName.setText(spuName);

        // 设置服饰的标签支持跨界面拖动功能
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The spuId becomes both the clip item's text and the ClipData label, under the
                // plain-text MIME type.
                ClipData.Item item = new ClipData.Item((CharSequence) view.getTag());
                String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                ClipData dragClipData = new ClipData(view.getTag().toString(), clipDescription, item);
                View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
                // DRAG_FLAG_GLOBAL lets views in other windows receive the drop. The dragged view
                // itself is the local state, which only receivers in the same activity can read.
                view.startDrag(dragClipData, myShadow, view, View.DRAG_FLAG_GLOBAL);
                // Returning true consumes the long press, so no click is delivered after the drag
                // starts.
                return true;
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recycle_product_card, parent, false);
        return new ViewHolder(view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView productImage;
        TextView productName;

        public ViewHolder(View itemView) {
            super(itemView);
            productImage = itemView.findViewById(R.id.rcl_child_img);
            productName = itemView.findViewById(R.id.rcl_child_name);
        }
    }
}

/*
 * Shows product cards as rows with image and name and reports taps to OnTagItemClick by index,
 * without changing any card. A sale status of 3 shows the sold-out icon instead of loading the
 * cover. Each item view's tag holds the card's spuId. The list is held by reference, so the
 * caller's changes appear after a notify.
 */
package com.quadelin.shiji.community.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.model.ProductCard;
import com.quadelin.shiji.R;

import java.util.ArrayList;
import java.util.List;

public class ProductTagListAdapter extends RecyclerView.Adapter<ProductTagListAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference; a null list gives a count of zero.
     */
    private ArrayList<ProductCard> mSourceEntries;

    private OnTagItemClick onTagItemClick;

    public ProductTagListAdapter(Context context, ArrayList<ProductCard> sourceEntries) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSourceEntries = sourceEntries;
    }

    @Override
    public int getItemCount() {
        return mSourceEntries == null ? 0 : mSourceEntries.size();
    }

    public void setOnTagItemClick(OnTagItemClick onTagItemClick) {
        this.onTagItemClick = onTagItemClick;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.recycler_product_child, viewGroup, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Only delegates to super, which calls the two-argument bind, so updates with payloads
        // still rebind the whole row.
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final ProductCard productCard = mSourceEntries.get(position);
        holder.itemView.setTag(productCard.getSpuId());
        if (productCard.getSaleStatus() == 3) {
            holder.productImage.setImageResource(R.mipmap.ic_sold_out);
        } else {
            Glide.with(mContext).load(productCard.getCoverImg()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(holder.productImage);
        }

        String spuName = productCard.getSpuName() == null ? "" : productCard.getSpuName();
        holder.nameText.setText(spuName);
        // recycler_product_child is the same row layout that ProductCardListAdapter uses to show a
        // check mark; this adapter always hides it.
        holder.checkImage.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Only reports the tap: unlike ProductListAdapter, no check flag changes and
                // nothing is refreshed.
                if (onTagItemClick != null) {
                    // Gives the index captured at bind time, which is valid as long as every list
                    // change is followed by a notify call.
                    onTagItemClick.onTagClick(position);
                }
            }
        });
    }


    public interface OnTagItemClick {
        void onTagClick(int position);

    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView productImage;
        TextView nameText;
        ImageView checkImage;

        public ViewHolder(View view) {
            super(view);
            productImage = view.findViewById(R.id.rcl_child_img);
            nameText = view.findViewById(R.id.rcl_child_name);
            checkImage = view.findViewById(R.id.rcl_child_check);
        }
    }
}

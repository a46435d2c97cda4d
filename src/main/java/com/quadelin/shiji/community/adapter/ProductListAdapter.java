/*
 * Shows products in a grid of fixed-size cells, about three across the screen. Each cell shows the
 * cover, name, a rating line, sold-out and new-season badges and an optional check mark. A tap
 * flips the card's check flag, rebinds all cells, then reports the tapped index to
 * OnNewTagItemClick. Entries must be ProductCards held by reference, so selections write straight
 * into the caller's objects.
 */
package com.quadelin.shiji.community.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.quadelin.utils.UIUtil;
import com.quadelin.widget.dragviewpager.util.ScreenUtils;

import java.util.ArrayList;

public class ProductListAdapter<T> extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<T> mSourceEntries;
    /**
     * Computed once in the constructor from the screen width and applied to every cell when it is
     * created.
     */
    private int childWidth = 0;
    private int childHeight = 0;
    private boolean showCheck = true;
    private OnNewTagItemClick onTagItemClick;

    public ProductListAdapter(Context context, ArrayList<T> sourceEntries, boolean showCheck) {
        this(context, sourceEntries);
        // Runs after the chained constructor, so the cell size is already computed; showCheck
        // defaults to true.
        this.showCheck = showCheck;
    }

    public ProductListAdapter(Context context, ArrayList<T> sourceEntries) {
        mContext = context;
        mSourceEntries = sourceEntries;
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int screenWidth = ScreenUtils.getScreenWidth(mContext);
        // Two 10dp margins and a fixed 60px are taken off the screen width, and the rest is split
        // in three. If the screen is 1080px and dp2px returns 30, then (1080 − 60 − 60) / 3 = 320.
        childWidth = (int) ((screenWidth - 2 * UIUtil.dp2px(mContext, 10) - 60) / 3.0f);
        // The height is the width divided by 0.58, so cells are about 1.72 times taller than wide.
        // A width of 320 gives 551.7, truncated to 551.
        childHeight = (int) (childWidth / 0.58);
    }

    @Override
    public int getItemCount() {
        // Requires a non-null source list; there is no null check here.
        return mSourceEntries.size();
    }

    public void setOnTagItemClick(OnNewTagItemClick onTagItemClick) {
        this.onTagItemClick = onTagItemClick;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.recycler_product_child_grid, parent, false);
        // Replaces the params from inflation, fixing every cell to childWidth by childHeight
        // whatever the layout file says.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(childWidth, childHeight);
        view.setLayoutParams(rl);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // The cast requires every entry to be a ProductCard, whatever T is declared as.
        final ProductCard productCard = (ProductCard) mSourceEntries.get(position);
        if (productCard.getSaleStatus() == 3) {
            holder.soldOutText.setVisibility(View.VISIBLE);
            // Each visibility change is followed by a matching VdsAgent call, which reports it to
            // the GrowingIO analytics SDK.
            VdsAgent.onSetViewVisibility(holder.soldOutText, View.VISIBLE);
        } else {
            holder.soldOutText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.soldOutText, View.GONE);
        }
        Glide.with(mContext).load(productCard.getCoverImg()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(holder.productImage);
        // A null name shows empty text.
        String spuName = productCard.getSpuName() == null ? "" : productCard.getSpuName();
        String spuViewCoefficient = productCard.getSpuViewCoefficient();
        holder.nameText.setText(spuName);
        // The coefficient is appended as given, so a null value shows as the text "null".
        holder.ratingText.setText("种草系数： " + spuViewCoefficient);
        if (productCard.isNewProductOfSeason()) {
            holder.newSeasonText.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(holder.newSeasonText, View.VISIBLE);
        } else {
            holder.newSeasonText.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(holder.newSeasonText, View.GONE);
        }

        // With showCheck false the mark is hidden, but a tap still flips isCheck on the card.
        if (showCheck) {
            holder.checkImage.setVisibility(View.VISIBLE);
            if (productCard.isCheck()) {
                holder.checkImage.setImageResource(R.mipmap.ic_prd_checked2);
            } else {
                holder.checkImage.setImageResource(R.mipmap.ic_prd_uncheck2);
            }
        } else {
            holder.checkImage.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                productCard.setCheck(!productCard.isCheck());
                // A full rebind rather than a single-item notify, so every cell's icon and
                // captured index is redrawn.
                ProductListAdapter.this.notifyDataSetChanged();
                if (onTagItemClick != null) {
                    // Reports the index captured at bind time, after the check flag has already
                    // flipped.
                    onTagItemClick.onTagClick(position);
                }
            }
        });
    }

    public interface OnNewTagItemClick {
        void onTagClick(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView productImage;
        TextView nameText;
        TextView ratingText;
        TextView soldOutText;
        TextView newSeasonText;
        ImageView checkImage;

        public ViewHolder(View view) {
            super(view);
            productImage = view.findViewById(R.id.rcl_child_img);
            nameText = view.findViewById(R.id.rcl_child_name);
            checkImage = view.findViewById(R.id.rcl_child_check);
            soldOutText = view.findViewById(R.id.rcl_child_sold_out);
            ratingText = view.findViewById(R.id.rcl_child_rat);
            newSeasonText = view.findViewById(R.id.txt_new_season);
        }
    }
}

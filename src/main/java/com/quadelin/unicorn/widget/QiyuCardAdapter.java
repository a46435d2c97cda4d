/*
 * Shows product and order cards in a RecyclerView backed by a list of QiyuProduct. Both kinds
 * inflate the same layout; they differ only in the action label and in whether the price is shown.
 * The "send" action removes the card from the shared list, as does closing an order card, and each
 * of these reports to the listener whether the list is now empty. Closing a product card only
 * reports the click and keeps the card in the list.
 */
package com.quadelin.unicorn.widget;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.unicorn.custom.QiyuProduct;
import com.quadelin.utils.LogUtil;

import java.util.List;

/**
 * @description: 卡片适配器
 */
public class QiyuCardAdapter extends RecyclerView.Adapter<QiyuCardAdapter.QiyuCardHolder> {

    private static final int VIEW_TYPE_PRODUCT=1;
    private static final int VIEW_TYPE_ORDER=2;

    /**
     * The caller's list object itself, not a copy, so removals made by the click handlers also
     * change the list the caller holds.
     */
    private List<QiyuProduct> dataList;



    /**
     * The positions passed to these callbacks are adapter positions captured when the card was
     * bound. The boolean tells the caller whether no cards are left to show.
     */
    public interface OnCardItemClickListener{
        //点击跳转
        void OnItemClick(int position);
        //点击发给客服
        void OnButtonClick(int position,boolean isEmptyList);
        //点击关闭
        void OnCloseClick(int position,boolean isEmptyList);
    }

    private OnCardItemClickListener onCardItemClickListener;

    public QiyuCardAdapter(List<QiyuProduct> data) {
        this.dataList = data;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {

        // A card whose name is exactly this fixed order prompt title becomes the order type; every
        // other name becomes the product type.
        if(dataList.get(position).getName().equals("您可能想咨询该订单"))
            return VIEW_TYPE_ORDER;
        else
            return VIEW_TYPE_PRODUCT;
    }

    /**
     * Listeners are attached only when a card binds, so this must be set before cards bind; cards
     * already on screen keep their old state until they rebind.
     */
    public void setOnCardItemClickListener(OnCardItemClickListener onCardItemClickListener) {
        this.onCardItemClickListener = onCardItemClickListener;
    }


    @Override
    public void onBindViewHolder(@NonNull QiyuCardHolder holder, @SuppressLint("RecyclerView") int position) {
        QiyuProduct qiyuProduct =dataList.get(position);
        // Read from the holder because the type was fixed when the holder was created for this
        // position.
        int crtViewType = holder.getItemViewType();
        holder.titleText.setText(qiyuProduct.getName());
        String product_price=qiyuProduct.getPrice();
        String product_desc=qiyuProduct.getDesc();
        holder.descText.setText(product_desc);
        // Loads with the application context, so the image request is tied to the application
        // rather than to this card's view lifecycle.
        Glide.with(MyApplication.getAppContext()).load(qiyuProduct.getImageUrl()).into(holder.productImage);

        // A recycled holder may have shown the other card type, so each branch sets both the label
        // and the price visibility.
        if(crtViewType==VIEW_TYPE_PRODUCT){
            holder.actionText.setText("发给客服");
            holder.priceText.setText(product_price);
            holder.priceText.setVisibility(View.VISIBLE);
        }else if(crtViewType==VIEW_TYPE_ORDER){
            holder.actionText.setText("发送订单");
            holder.priceText.setVisibility(View.INVISIBLE);
        }

        // With no listener, the cards get no click handlers at all, so a removal never happens
        // without a callback to report it.
        if(onCardItemClickListener!=null){

            holder.jumpPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    onCardItemClickListener.OnItemClick(position);
                }
            });

            holder.actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //移除点击项
                    dataList.remove(position);
                    // The removal shifts every later card down by one. Notifying that range makes
                    // those cards rebind, so their handlers capture their new positions. For
                    // example, in a list of 5, removing position 1 rebinds positions 1 to 3.
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, dataList.size() - position);
                    //如果数据显示完成，关闭
                    if(dataList.isEmpty()){
                        // The position reported is the index the card had before removal, which
                        // now refers to the next card, if any.
                        onCardItemClickListener.OnButtonClick(position,true);
                    }
                    else{
                        onCardItemClickListener.OnButtonClick(position,false);
                    }
                }
            });

            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For a product card, the close callback always gets true and the list is left
                    // unchanged. An order card is removed exactly as in the action handler.
                    LogUtil.d("position---"+position);
                    //查看商品
                    if(crtViewType==VIEW_TYPE_PRODUCT){
                        onCardItemClickListener.OnCloseClick(position,true);
                    }
                    //发送订单
                    else if(crtViewType==VIEW_TYPE_ORDER){
                        // Same removal and rebind sequence as the action handler, so the positions
                        // captured in the handlers stay in step with the list.
                        dataList.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, dataList.size() - position);
                        //如果数据显示完成，关闭
                        if(dataList.isEmpty()){
                            LogUtil.d("close---");
                            onCardItemClickListener.OnCloseClick(position,true);
                        }
                        else{
                            LogUtil.d("not close---");
                            onCardItemClickListener.OnCloseClick(position,false);
                        }
                    }

                }
            });


        }

    }

    @NonNull
    @Override
    public QiyuCardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 加载视图并返回ViewHolder
        LogUtil.d("viewType:"+viewType);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // getItemViewType only returns these two types, and both use the same card layout.
        if(viewType==VIEW_TYPE_PRODUCT||viewType==VIEW_TYPE_ORDER){
            View view = inflater.inflate(R.layout.qiyu_product_card, parent, false);
            return new QiyuCardHolder(view);
        }
        return null;
    }

    /**
     * Caches the card's child views once per holder, so binding does no view lookups.
     */
    public static class QiyuCardHolder extends RecyclerView.ViewHolder {

        View jumpPanel;
        TextView titleText;
        TextView descText;
        TextView priceText;
        ImageView productImage;
        TextView actionText;
        ImageButton closeButton;
        View itemView;

        public QiyuCardHolder(@NonNull View itemView) {
            super(itemView);
            titleText=itemView.findViewById(R.id.qiyu_card_main_title);
            descText=itemView.findViewById(R.id.qiyu_card_main_desc);
            priceText=itemView.findViewById(R.id.qiyu_card_main_price);
            productImage=itemView.findViewById(R.id.qiyu_card_main_image);
            actionText=itemView.findViewById(R.id.qiyu_card_ask);
            closeButton=itemView.findViewById(R.id.qiyu_card_close);
            jumpPanel=itemView.findViewById(R.id.panel_jump);
            this.itemView=itemView;
        }
    }
}

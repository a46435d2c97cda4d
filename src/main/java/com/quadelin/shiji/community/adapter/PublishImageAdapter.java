/*
 * Shows a list of ProductLabel images with tap, delete, add and long-press drag reordering. The
 * adapter keeps its own copy of the list. getItemCount is the list size, and when needAdd is set
 * the last entry is drawn as the add button instead of an image, so the list must carry a trailing
 * entry for that slot. Taps, deletes, add presses and completed moves all go to one
 * OnThumbOperateListener, which receives the live list and decides what changes. Reordering runs
 * through a DragDropHelper, which must be set with setDragDropHelper before any long press and
 * then calls onDragStarted, onDragMoved, onDragTo and onDragStopped.
 */
package com.quadelin.shiji.community.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.model.ProductLabel;
import com.quadelin.shiji.R;
import com.quadelin.utils.LogUtil;

import io.doist.recyclerviewext.dragdrop.DragDropHelper;

import java.io.File;
import java.util.ArrayList;

public class PublishImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DragDropHelper.Callback {
    private final int TYPE_IMAGE = 1;
    private final int TYPE_ADD = 2;
    /**
     * Adapter-owned copy: the constructor and setDataSource copy into it, while getDataSource and
     * the listener callbacks hand out this same instance.
     */
    private ArrayList<ProductLabel> mThumbImageList;
    private LayoutInflater mInflater;
    private Context mContext;
    private DragDropHelper mDragDropHelper;
    private OnThumbOperateListener mThumbDeleteListener;
    /**
     * Reused by onDragMoved on every pointer move, so no Rect is allocated per event.
     */
    private Rect mParentBoundsRect;
    /**
     * When true, the last list position is rendered as the add button rather than an image.
     */
    private boolean needAdd;

    public PublishImageAdapter(Context context, ArrayList<ProductLabel> data,boolean needAdd) {
        mThumbImageList = new ArrayList<>();
        mParentBoundsRect = new Rect();
        this.mContext = context;
        this.mThumbImageList.clear();
        this.mThumbImageList.addAll(data);
        this.needAdd = needAdd;
        this.mInflater = LayoutInflater.from(context);
    }
    /**
     * Holder for image rows. Its click, long-press and delete handlers read the position when the
     * event fires, not at bind time, so they stay correct after moves.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView previewImage;
        ImageButton deleteButton;
        TextView coverText;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if (mThumbDeleteListener != null) {
                        int position = getAdapterPosition();
                        // NO_POSITION occurs while the row is being removed or the adapter is
                        // waiting for a layout after a data change, and get(-1) would throw.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        ProductLabel productLabel = mThumbImageList.get(position);
                        mThumbDeleteListener.onThumbItemClick(mThumbImageList, productLabel, position);
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    LogUtil.d("onLongClickLisner");
                    int position = getAdapterPosition();
                    // Needs setDragDropHelper to have been called first. The helper then drives
                    // the onDrag callbacks below.
                    mDragDropHelper.start(position);
                    return true;
                }
            });

            previewImage = (ImageView) view.findViewById(R.id.img_image_preview);
            deleteButton = (ImageButton) view.findViewById(R.id.btn_image_del);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ProductLabel productLabel = mThumbImageList.get(position);
                    if (mThumbDeleteListener != null) {
                        LogUtil.d("onThumbDelete");
                        // The adapter does not remove the row itself. Any removal has to come from
                        // the listener, for example through setDataSource.
                        mThumbDeleteListener.onThumbDelete(mThumbImageList, productLabel, position);
                    }
                }
            });
            coverText = (TextView) view.findViewById(R.id.tv_cover);
        }
    }

    /**
     * Holder for the add-button cell. Its click handler is attached in onBindViewHolder.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView addImage;

        public ImageViewHolder(View itemView) {
            super(itemView);
            addImage = (ImageView) itemView.findViewById(R.id.img_add);
        }
    }

    public ArrayList<ProductLabel> getDataSource() {
        return mThumbImageList;
    }

    @Override
    public int getItemCount() {
        // With needAdd set, this count includes the trailing add slot.
        return mThumbImageList == null ? 0 : mThumbImageList.size();
    }

    @Override
    public int getItemViewType(int position) {
        //需要添加按钮时，最后一个展示为加号
        if (needAdd && position == getItemCount()-1) {
            // With 4 entries and needAdd set, position 3 is TYPE_ADD and positions 0 to 2 are
            // TYPE_IMAGE.
            return TYPE_ADD;
        } else {
            return TYPE_IMAGE;
        }
    }

    public boolean isNeedAdd() {
        return needAdd;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This is read for every position, including the add slot, so the list needs an entry
        // there even though only image holders use it.
        ProductLabel productLabel = mThumbImageList.get(position);
        if (holder instanceof ViewHolder) {
            // Only the first image shows the cover label. A row moved away from index 0 changes
            // only when it is rebound, which onDragStopped triggers.
            if (position == 0) {
                ((ViewHolder) holder).coverText.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(((ViewHolder) holder).coverText, View.VISIBLE);
            } else {
                ((ViewHolder) holder).coverText.setVisibility(View.INVISIBLE);
                VdsAgent.onSetViewVisibility(((ViewHolder) holder).coverText, View.INVISIBLE);
            }

            // Source order: an empty oriPath falls back to imgUrl, an oriPath starting with "http"
            // loads as a URL, and anything else loads as a local file. Disk caching is off in all
            // three cases.
            if (productLabel.getOriPath().isEmpty()) {
                Glide.with(mContext)
                        .load(productLabel.getImgUrl())
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(((ViewHolder) holder).previewImage);
            } else {
                if (productLabel.getOriPath().startsWith("http")) {
                    Glide.with(mContext)
                            .load(productLabel.getOriPath())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                            .into(((ViewHolder) holder).previewImage);
                } else {
                    Glide.with(mContext)
                            .load(new File(productLabel.getOriPath()))
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                            .into(((ViewHolder) holder).previewImage);
                }
            }
        } else {
            ((ImageViewHolder) holder).addImage.setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // The listener is attached again on each bind. With no operate listener set,
                    // the press does nothing.
                    if (mThumbDeleteListener != null) {
                        mThumbDeleteListener.onThumbAdd();
                    }
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // TYPE_ADD cells use the add layout. Every other type gets the cover layout and a
        // ViewHolder.
        if (viewType == TYPE_ADD) {
            View view = mInflater.inflate(R.layout.adapter_image_thumb_add, parent, false);
            return new ImageViewHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.adapter_image_thumb_cover, parent, false);
            return new ViewHolder(view);
        }

    }

    @Override
    public void onDragMoved(@NonNull final RecyclerView.ViewHolder holder, final int x, final int y) {
        ((View) holder.itemView.getParent()).getDrawingRect(mParentBoundsRect);
        // Shrinking the right edge by the item width limits how far right the pointer may go. For
        // example, a parent spanning 0 to 600 with a 200-wide item leaves 0 to 400, so x = 450
        // disables translate, swap and scroll until the pointer comes back.
        mParentBoundsRect.right -= holder.itemView.getMeasuredWidth();
        final boolean insideParent = mParentBoundsRect.contains(x, y);
        mDragDropHelper.setTranslateEnabled(insideParent);
        mDragDropHelper.setSwapEnabled(insideParent);
        mDragDropHelper.setScrollEnabled(insideParent);
    }

    @Override
    public void onDragStarted(@NonNull final RecyclerView.ViewHolder holder, final boolean shouldAnimate) {
        // translationZ exists only from Lollipop, so older devices get no lift effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (shouldAnimate) {
                // Lifts the cell to 8 over 200 ms. onAnimationEnd also runs on cancel, so the
                // final value is set once more either way.
                holder.itemView.animate().translationZ(8f).setDuration(200L).setListener(new AnimatorListenerAdapter() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        holder.itemView.setTranslationZ(8f);
                    }
                });
            } else {
                holder.itemView.setTranslationZ(8f);
            }
        }
    }

    @Override
    public void onDragStopped(@NonNull final RecyclerView.ViewHolder holder, final boolean shouldAnimate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (shouldAnimate) {
                // Lowers the cell back to 0 over 200 ms, with the same end-of-animation reset as
                // onDragStarted.
                holder.itemView.animate().translationZ(0f).setDuration(200L).setListener(new AnimatorListenerAdapter() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        holder.itemView.setTranslationZ(0f);
                    }
                });
            } else {
                holder.itemView.setTranslationZ(0f);
            }
            // Rebinding all rows moves the cover label to whichever image is now first.
            notifyDataSetChanged();
        }
    }

    @Override
    public int onDragTo(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final int fromIndex = holder.getAdapterPosition();
        // A drop onto the add slot is refused by returning the original index, which keeps the add
        // button last.
        if (needAdd && position == getItemCount() - 1) {
            return fromIndex;
        }
        final int toIndex = position;
        // Remove-then-insert shifts the items in between. For example, with [A,B,C,+], dragging A
        // from 0 to 2: remove gives [B,C,+], and inserting at 2 gives [B,C,A,+].
        mThumbImageList.add(position, mThumbImageList.remove(fromIndex));
        // notifyItemMoved animates the move without rebinding, so cover labels stay stale until
        // onDragStopped.
        notifyItemMoved(fromIndex, toIndex);
        if (mThumbDeleteListener != null) {
            mThumbDeleteListener.onThumbShift(fromIndex, toIndex);
        }
        // The returned index is the item's new position, reported back to DragDropHelper.
        return position;
    }

    /**
     * Copies the given list and rebinds every row. The caller's list is not kept, so later edits
     * to it do not show.
     */
    public void setDataSource(ArrayList<ProductLabel> list) {
        mThumbImageList.clear();
        mThumbImageList.addAll(list);
        LogUtil.d("setDataSource:" + mThumbImageList);
        notifyDataSetChanged();
    }

    public void setDragDropHelper(DragDropHelper dragDropHelper) {
        this.mDragDropHelper = dragDropHelper;
    }

    /**
     * Changes only the flag. Call notifyDataSetChanged or setDataSource afterwards so view types
     * are recomputed.
     */
    public void setNeedAdd(boolean needAdd) {
        this.needAdd = needAdd;
    }

    public void setOnThumbDeleteListener(OnThumbOperateListener thumbDeleteListener) {
        this.mThumbDeleteListener = thumbDeleteListener;
    }

    /**
     * Callbacks for image operations. The data arguments are the adapter's live list, and
     * onThumbShift reports indices after the move has already been applied to it.
     */
    public interface OnThumbOperateListener {
        void onThumbDelete(ArrayList<ProductLabel> data, ProductLabel productLabel, int position);

        void onThumbShift(int src, int dest);

        void onThumbAdd();

        void onThumbItemClick(ArrayList<ProductLabel> data, ProductLabel productLabel, int position);
    }

}

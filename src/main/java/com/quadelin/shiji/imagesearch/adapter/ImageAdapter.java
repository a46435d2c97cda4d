package com.quadelin.shiji.imagesearch.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quadelin.shiji.R;
import com.quadelin.shiji.imagesearch.entry.Image;
import com.quadelin.utils.ToastUtil;
import com.quadelin.widget.dragviewpager.page.ADDragImageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of local images to pick from, the image counterpart of VideoAdapter (same item layout,
 * adapter_videos_item). In multi-select mode each picked image shows its 1-based pick order and
 * at most maxCount can be picked; in single-select mode a tap reports that one image. When
 * useCamera is set, a camera cell takes adapter position 0 and shifts every image by one.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    private static final int VIEW_TYPE_CAMERA = 1;
    private static final int VIEW_TYPE_IMAGE = 2;

    /**
     * Images above 25 MB cannot be picked (the upload limit of the media picker).
     */
    private static final long MAX_IMAGE_SIZE = 25L * 1024 * 1024;

    private List<Image> mImages = new ArrayList<>();
    private final ArrayList<Image> mSelectImages = new ArrayList<>();
    private final Context mContext;
    private boolean useCamera;
    private final int mMaxCount;
    private final boolean isSingle;
    private final boolean mCanPreview;

    private OnImageSelectListener mImageSelectListener;

    private final List<Long> mSelectedIds = new ArrayList<>();

    public ImageAdapter(Context context, int maxCount, boolean isSingle, boolean canPreview) {
        this.mContext = context;
        this.mMaxCount = maxCount;
        this.isSingle = isSingle;
        this.mCanPreview = canPreview;
    }

    /**
     * Shows another album. The selection is kept, and images of the new album that are already
     * selected (same path) show as selected.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void refresh(List<Image> images, boolean useCamera) {
        this.mImages = images;
        this.useCamera = useCamera;
        notifyDataSetChanged();
    }

    public void setOnImageSelectListener(OnImageSelectListener onImageSelectListener) {
        mImageSelectListener = onImageSelectListener;
    }

    @Override
    public int getItemViewType(int position) {
        if (useCamera && position == 0) {
            return VIEW_TYPE_CAMERA;
        }
        return VIEW_TYPE_IMAGE;
    }

    @Override
    public int getItemCount() {
        // One extra slot for the camera cell.
        if (useCamera) return mImages.size() + 1;
        return mImages.size();
    }

    private Image getImage(int position) {
        // Maps an adapter position to a list index by skipping the camera cell.
        return mImages.get(useCamera ? position - 1 : position);
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View root = LayoutInflater.from(mContext).inflate(R.layout.adapter_videos_item, viewGroup, false);
        ImageViewHolder holder = new ImageViewHolder(root);
        holder.durationText.setVisibility(View.GONE);
        if (viewType == VIEW_TYPE_CAMERA) {
            holder.image.setScaleType(ImageView.ScaleType.CENTER);
            holder.image.setImageResource(android.R.drawable.ic_menu_camera);
            holder.maskView.setAlpha(0.2f);
            holder.selectIcon.setVisibility(View.GONE);
            holder.selectIndexText.setVisibility(View.GONE);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_CAMERA) {
            holder.itemView.setOnClickListener(v -> openCamera());
            return;
        }

        final Image image = getImage(position);
        Glide.with(mContext)
                .load(new File(image.getPath()))
                .centerCrop()
                .into(holder.image);

        // A recycled holder may carry the disabled look of another image.
        holder.itemView.setEnabled(true);
        holder.selectIcon.setEnabled(true);
        holder.selectIcon.setAlpha(1f);

        setItemSelect(holder, mSelectImages.indexOf(image));

        // The select icon always toggles selection; the item itself opens the preview when
        // preview is on in multi-select mode, and toggles otherwise.
        holder.selectIcon.setOnClickListener(view -> checkedImage(image));
        // The pick number takes the icon's place, and a tap on it unselects.
        holder.selectIndexText.setOnClickListener(view -> checkedImage(image));
        holder.itemView.setOnClickListener(v -> {
            if (mCanPreview && !isSingle) {
                previewImage(image);
            } else {
                checkedImage(image);
            }
        });

        // Runs after setItemSelect, so the disabled look (mask 0.7) wins for ids passed to
        // setSelectedIds.
        if (mSelectedIds.contains(image.getId())) {
            setImageCannotSelect(holder);
        }
    }

    /**
     * selectedIndex is the image's index in the selection, -1 when not selected. Mask alpha is 0.5
     * for a selected image in multi mode and 0.2 otherwise; single mode never shows the icon or the
     * number.
     */
    private void setItemSelect(ImageViewHolder holder, int selectedIndex) {
        if (isSingle) {
            holder.selectIndexText.setVisibility(View.GONE);
            holder.selectIcon.setVisibility(View.GONE);
            holder.maskView.setAlpha(0.2f);
        } else if (selectedIndex >= 0) {
            holder.selectIndexText.setText(String.valueOf(selectedIndex + 1));
            holder.selectIndexText.setVisibility(View.VISIBLE);
            holder.selectIcon.setVisibility(View.GONE);
            holder.maskView.setAlpha(0.5f);
        } else {
            holder.selectIndexText.setVisibility(View.GONE);
            holder.selectIcon.setImageResource(R.mipmap.ic_point_nor);
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.maskView.setAlpha(0.2f);
        }
    }

    private void checkedImage(Image image) {
        int selectedIndex = mSelectImages.indexOf(image);
        if (selectedIndex >= 0 && !isSingle) {
            unSelectImage(selectedIndex);
            return;
        }

        if (image.getSize() > MAX_IMAGE_SIZE) {
            ToastUtil.show("暂不支持超过25MB的图片");
            return;
        }

        if (isSingle) {
            // Single mode keeps at most the last tapped image and reports every tap, so tapping
            // the same image again (after backing out of the next page) goes on again.
            for (Image selected : mSelectImages) {
                selected.setSelectIndex(-1);
            }
            mSelectImages.clear();
            image.setSelectIndex(1);
            mSelectImages.add(image);
            if (mImageSelectListener != null) {
                mImageSelectListener.OnImageSelect(mSelectImages, image, true, mSelectImages.size());
            }
            return;
        }

        // A negative mMaxCount means no limit; 0 blocks every selection in multi mode.
        if (mMaxCount >= 0 && mSelectImages.size() >= mMaxCount) {
            ToastUtil.show("最多可选" + mMaxCount + "张图片");
            return;
        }
        selectImage(image);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void selectImage(Image image) {
        // selectIndex is the 1-based order of selection; with two already picked, the new image
        // gets 3.
        image.setSelectIndex(mSelectImages.size() + 1);
        mSelectImages.add(image);
        notifyDataSetChanged();
        if (mImageSelectListener != null) {
            mImageSelectListener.OnImageSelect(mSelectImages, image, true, mSelectImages.size());
        }
    }

    /**
     * Unselects the image at selectIndex in the selection (0-based, the order the thumb strip
     * shows), renumbers the rest and reports the change.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void unSelectImage(int selectIndex) {
        Image image = mSelectImages.remove(selectIndex);
        image.setSelectIndex(-1);
        for (int i = 0; i < mSelectImages.size(); i++) {
            mSelectImages.get(i).setSelectIndex(i + 1);
        }
        notifyDataSetChanged();

        // The listener sees the selection after removal, and the count is its new size.
        if (mImageSelectListener != null) {
            mImageSelectListener.OnImageSelect(mSelectImages, image, false, mSelectImages.size());
        }
    }

    /**
     * A copy of the selection in pick order.
     */
    public ArrayList<Image> getSelectImages() {
        return new ArrayList<>(mSelectImages);
    }

    /**
     * Selects, in the given order, the images of the shown album whose paths are listed (multi
     * mode only, up to maxCount), then reports the selection once. Paths not in the album and a
     * null or empty list are ignored.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setSelectedImages(ArrayList<String> paths) {
        if (paths == null || paths.isEmpty() || isSingle) {
            return;
        }
        Image lastAdded = null;
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            if (mMaxCount >= 0 && mSelectImages.size() >= mMaxCount) {
                break;
            }
            for (Image image : mImages) {
                if (path.equals(image.getPath())) {
                    if (!mSelectImages.contains(image)) {
                        image.setSelectIndex(mSelectImages.size() + 1);
                        mSelectImages.add(image);
                        lastAdded = image;
                    }
                    break;
                }
            }
        }
        if (lastAdded == null) {
            return;
        }
        notifyDataSetChanged();
        if (mImageSelectListener != null) {
            mImageSelectListener.OnImageSelect(mSelectImages, lastAdded, true, mSelectImages.size());
        }
    }

    /**
     * Ids (MediaStore ids as strings) of images picked earlier; they show greyed out and cannot be
     * selected. Entries that are not numbers are dropped. A null or empty list clears the ids.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setSelectedIds(List<String> ids) {
        mSelectedIds.clear();
        if (ids != null) {
            for (String id : ids) {
                try {
                    mSelectedIds.add(Long.parseLong(id));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Both the item and its icon are disabled, so neither click path can select the image.
     */
    private void setImageCannotSelect(ImageViewHolder holder) {
        holder.itemView.setEnabled(false);
        holder.maskView.setAlpha(0.7f);

        holder.selectIcon.setEnabled(false);
        holder.selectIcon.setAlpha(0.3f);
    }

    /**
     * Opens the image full screen in the zoomable viewer.
     */
    private void previewImage(Image image) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(image.getPath());
        ADDragImageActivity.startImagePage((Activity) mContext, paths, 0, "0", null);
    }

    /**
     * The camera cell does what the screen's camera button (btn_photo of activity_imagepicker)
     * does, so the camera flow and its result stay with the picker screen.
     */
    private void openCamera() {
        ((Activity) mContext).findViewById(R.id.btn_photo).performClick();
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView maskView;
        TextView durationText;
        ImageView selectIcon;
        TextView selectIndexText;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.iv_video);
            maskView = itemView.findViewById(R.id.iv_masking);
            durationText = itemView.findViewById(R.id.tv_duration);
            selectIcon = itemView.findViewById(R.id.iv_select);
            selectIndexText = itemView.findViewById(R.id.tv_select);
        }
    }

    public interface OnImageSelectListener {

        /**
         * @param selectedImages 当前已经选中的图片（适配器自己的列表，按选择顺序）
         * @param image          本次选中或取消选中的图片
         * @param isSelect       是否选中
         * @param selectCount    当前已选中图片的数量
         */
        void OnImageSelect(ArrayList<Image> selectedImages, Image image, boolean isSelect, int selectCount);
    }
}

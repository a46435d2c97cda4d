/*
 * Displays a list of image paths in a RecyclerView, one DragImageLayout per item, and resizes that
 * layout before Glide loads the picture into its main image. A path starting with "http" is
 * treated as remote. Its pixel size comes from a ProductLabel stored in
 * MyApplication.getUploadModel() under that path, with each dimension string cut at its first dot
 * before parsing. Any other path is a local file, and the layout sizes itself from the path. The
 * adapter keeps its own copy of the list, which only setDataSource replaces.
 */
package com.quadelin.shiji.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.quadelin.model.ProductLabel;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.quadelin.shiji.community.view.DragImageLayout;
import com.quadelin.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;

public class ImageEditAdapter extends RecyclerView.Adapter<ImageEditAdapter.ViewHolder> {
    LayoutInflater layoutInflater;
    /**
     * Stays null when the two-argument constructor is used; each ViewHolder installs it on its
     * item view at creation, so it has to be set before any holder is created.
     */
    View.OnDragListener dragListener;
    private Context mContext;
    /**
     * The adapter's own copy of the paths; the caller's list is copied in, so later edits to that
     * list show only after setDataSource.
     */
    private ArrayList<String> mImageList = new ArrayList<>();
    private ImageThumbAdapter.OnThumbDeleteListener mThumbDeleteListener;

    public ImageEditAdapter(Context context, ArrayList<String> imageList) {
        mContext = context;
        mImageList.clear();
        mImageList.addAll(imageList);
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ImageEditAdapter(Context context, ArrayList<String> imageList, View.OnDragListener onDragListener) {
        mContext = context;
        mImageList.clear();
        mImageList.addAll(imageList);
        dragListener = onDragListener;
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return mImageList == null ? 0 : mImageList.size();
    }

    public void setDataSource(ArrayList<String> dataSource) {
        mImageList.clear();
        mImageList.addAll(dataSource);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        final String imagePath = mImageList.get(position);
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL); // disk cache
        // Any path beginning with "http" enters this branch, which covers "https" as well.
        if (imagePath.startsWith("http") || imagePath.startsWith("https")) {
            // Expects a ProductLabel stored under this exact URL as key; the cast and the
            // dimension reads below depend on that entry.
            ProductLabel label = (ProductLabel) MyApplication.getUploadModel().get(imagePath);
            // The resize happens only when both dimension strings are non-empty; otherwise
            // resizeViews is not called for this bind.
            if (label.getWidth() != null && !label.getWidth().isEmpty()
                    && label.getHeight() != null && !label.getHeight().isEmpty()) {
                int wid = 0;
                int hei = 0;

                try {
                    // Truncates at the first dot instead of rounding, so a width of "750.9" parses
                    // as 750.
                    if (label.getWidth().contains(".")) {
                        int index = label.getWidth().indexOf(".");
                        LogUtil.d("index---" + index);
                        wid = Integer.parseInt(label.getWidth().substring(0, index));
                    } else {
                        wid = Integer.parseInt(label.getWidth());
                    }
                    if (label.getHeight().contains(".")) {
                        int index = label.getHeight().indexOf(".");
                        hei = Integer.parseInt(label.getHeight().substring(0, index));
                    } else {
                        hei = Integer.parseInt(label.getHeight());
                    }
                } catch (NumberFormatException e) {
                    // A failed parse leaves the values it had not yet assigned at 0, and
                    // resizeViews is still called with them. For example, width "abc" gives 0 and
                    // 0, while width "640" with height "x" gives 640 and 0.
                    e.printStackTrace();
                }
                LogUtil.d("wid---" + wid + "  hei---" + hei);
                // The cast holds because onCreateViewHolder inflates image_edit_child as a
                // DragImageLayout.
                DragImageLayout dragImageLayout = (DragImageLayout) holder.itemView;
                dragImageLayout.resizeViews(wid, hei);
            }
            Glide.with(mContext).load(imagePath).into(holder.mainImage);
        } else {
            File imageFile = new File(imagePath);
            DragImageLayout dragImageLayout = (DragImageLayout) holder.itemView;
            // For local files the layout receives the path itself and derives the size from it,
            // with no label lookup.
            dragImageLayout.resizeViews(imagePath);
            Glide.with(mContext).load(imageFile).into(holder.mainImage);
        }

    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The root of image_edit_child must be a DragImageLayout, or this cast throws
        // ClassCastException.
        DragImageLayout view = (DragImageLayout) layoutInflater.inflate(R.layout.image_edit_child, viewGroup, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mainImage;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnDragListener(dragListener);
            DragImageLayout dragImageLayout = (DragImageLayout) itemView;
            // Glide's target is the view the layout hands out, not one looked up by id.
            mainImage = dragImageLayout.getMainImage();
        }
    }
}

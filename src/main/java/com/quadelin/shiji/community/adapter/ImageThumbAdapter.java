/*
 * Shows thumbnails of local image files, each with a delete button, and reports deletions to an
 * optional listener. Each Image's path is loaded as a File through Glide with disk caching turned
 * off. A delete removes the entry from the adapter's own copied list and refreshes every row. It
 * then passes the shortened list, the removed Image and its former index to OnThumbDeleteListener.
 */
package com.quadelin.shiji.community.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.shiji.R;
import com.quadelin.shiji.imagesearch.entry.Image;

import java.io.File;
import java.util.ArrayList;

public class ImageThumbAdapter extends RecyclerView.Adapter<ImageThumbAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Owned copy, filled by the constructor and setDataSource; the delete handler removes items
     * from it directly.
     */
    private ArrayList<Image> mThumbImageList = new ArrayList<>();
    private OnThumbDeleteListener mThumbDeleteListener;

    public ImageThumbAdapter(Context context, ArrayList<Image> imageList) {
        mContext = context;
        mThumbImageList.clear();
        mThumbImageList.addAll(imageList);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return mThumbImageList == null ? 0 : mThumbImageList.size();
    }

    public void setDataSource(ArrayList<Image> dataSource) {
        mThumbImageList.clear();
        mThumbImageList.addAll(dataSource);
        notifyDataSetChanged();
    }

    public void setOnThumbDeleteListener(OnThumbDeleteListener listener) {
        mThumbDeleteListener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        final Image image = mThumbImageList.get(position);
        File imageFile = new File(image.getPath());
        // DiskCacheStrategy.NONE keeps Glide from writing or reading a disk-cache copy, so each
        // load decodes the file itself.
        Glide.with(mContext).load(imageFile).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(holder.imagePreview);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // position is fixed at bind time. The full refresh right after rebinds every row,
                // so each handler gets its new index. Deleting index 1 of three leaves two items,
                // and the former index 2 is rebound as 1.
                mThumbImageList.remove(position);
                notifyDataSetChanged();
                if (mThumbDeleteListener != null) {
                    // The listener gets the adapter's own list, already without the removed Image,
                    // followed by that Image and the index it had.
                    mThumbDeleteListener.onThumbDelete(mThumbImageList, image, position);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.adapter_image_thumb, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Delete callback. The removal and refresh have already happened when it runs.
     */
    public interface OnThumbDeleteListener {
        void onThumbDelete(ArrayList<Image> imageList, Image image, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imagePreview;
        ImageButton deleteButton;

        public ViewHolder(View itemView) {
            super(itemView);
            imagePreview = itemView.findViewById(R.id.img_image_preview);
            deleteButton = itemView.findViewById(R.id.btn_image_del);
        }
    }
}

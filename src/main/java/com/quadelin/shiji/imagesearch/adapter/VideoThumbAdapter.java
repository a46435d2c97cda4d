/*
 * Shows a strip of thumbnails for the picked videos, each with a delete button, loading every
 * image from its file path with Glide's disk cache turned off. setDataSource numbers the videos'
 * select indices from 1 in list order and replaces the contents. A delete tap removes the item,
 * rebinds everything and passes the shortened list, the removed video and its position to the
 * delete listener.
 */
package com.quadelin.shiji.imagesearch.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.quadelin.shiji.R;
import com.quadelin.shiji.imagesearch.entry.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoThumbAdapter extends RecyclerView.Adapter<VideoThumbAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The constructor and setDataSource copy the given elements into this list, so later changes
     * to the caller's list do not show here until it is passed in again.
     */
    private List<Video> mThumbList = new ArrayList<>();

    public VideoThumbAdapter(Context context, List<Video> videos) {
        this.mContext = context;
        mThumbList.clear();
        mThumbList.addAll(videos);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return mThumbList == null ? 0 : mThumbList.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setDataSource(List<Video> list) {
        if (list != null && !list.isEmpty()) {
            // Renumbering [A, B, C] gives 1, 2 and 3, the same scheme VideoAdapter.selectVideo
            // uses.
            for (int i = 0; i < list.size(); i++) {
                Video video = list.get(i);
                video.setSelectIndex(i + 1); // 和list index的差值始终为1
            }
        }
        mThumbList.clear();
        mThumbList.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.adapter_image_thumb, viewGroup, false);
        return new ViewHolder(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        final Video video = mThumbList.get(position);
        Glide.with(mContext)
                .load(new File(video.getPath()))
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(viewHolder.previewImage);

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position was captured at bind time. Every delete calls notifyDataSetChanged,
                // which rebinds all cells and so captures fresh positions.
                mThumbList.remove(position);
                notifyDataSetChanged();
                if (mThumbDeleteListener != null) {
                    // The listener receives the list after the removal, together with the position
                    // the video used to hold.
                    mThumbDeleteListener.onThumbDelete(mThumbList, video, position);
                }
            }
        });
    }

    public void setOnThumbDeleteListener(OnThumbDeleteListener listener) {
        this.mThumbDeleteListener = listener;
    }

    private OnThumbDeleteListener mThumbDeleteListener;

    public interface OnThumbDeleteListener {
        /**
         * @param list     当前的缩略图数据源
         * @param video    当前删除的Video
         * @param position 当前删除的位置
         */
        void onThumbDelete(List<Video> list, Video video, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView previewImage;
        private ImageButton deleteButton;

        public ViewHolder(View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(R.id.img_image_preview);
            deleteButton = itemView.findViewById(R.id.btn_image_del);
        }
    }

}

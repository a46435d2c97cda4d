/*
 * Shows a grid of videos to pick from, with an optional camera cell at position 0, and keeps the
 * picked videos in the order they were picked. refresh supplies the list, and onBindViewHolder
 * binds each cell. Taps on a cell go either to the click listener or to checkedVideo, which
 * applies the duration and count limits before calling selectVideo or unSelectVideo. Each picked
 * Video carries a 1-based select index equal to its place in mSelectedVideos plus one, and the
 * select listener is told after each select and unselect call. Ids given to setSelectedIds mark
 * cells that are shown dimmed and disabled.
 */
package com.quadelin.shiji.imagesearch.adapter;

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
import com.quadelin.shiji.R;
import com.quadelin.shiji.imagesearch.entry.Video;
import com.quadelin.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    /**
     * refresh replaces this list by reference, and it may be null; getVideoCount treats null as
     * zero.
     */
    private List<Video> mVideos = new ArrayList<>();
    /**
     * Picked videos in pick order, where a video's select index is its position here plus one;
     * contains and remove rely on Video equality.
     */
    private List<Video> mSelectedVideos = new ArrayList<>();
    private Context mContext;
    /**
     * When true, adapter position 0 is the camera cell and every video moves down one place, so
     * adapter position p shows video p - 1.
     */
    private boolean useCamera;
    /**
     * Upper limit on picks in multi mode; a negative value turns the limit off.
     */
    private int mMaxCount;
    /**
     * In single mode a new pick replaces the previous one, and no index badge or select icon is
     * shown.
     */
    private boolean isSingle;
    /**
     * When true, tapping a cell opens a preview through OnItemClick; otherwise the tap toggles
     * selection the same way the select icon does.
     */
    private boolean mCanPreview;

    private OnVideoClickListener mVideoClickListener;

    private OnVideoSelectListener mVideoSelectListener;

    /**
     * Ids parsed in setSelectedIds; cells whose video id is in this list are bound disabled.
     */
    private List<Long> mSelectedIds = new ArrayList<>();

    public VideoAdapter(Context context, int maxCount, boolean isSingle, boolean canPreview) {
        this.mContext = context;
        this.mMaxCount = maxCount;
        this.isSingle = isSingle;
        this.mCanPreview = canPreview;
    }

    /**
     * Keeps the given list itself rather than a copy and rebinds every cell, while mSelectedVideos
     * is left as it is.
     */
    public void refresh(List<Video> videos, boolean useCamera) {
        this.mVideos = videos;
        this.useCamera = useCamera;
        notifyDataSetChanged();
    }

    public void setOnVideoClickListener(OnVideoClickListener videoClickListener) {
        this.mVideoClickListener = videoClickListener;
    }

    /**
     * Toggles selection of one video. A 2999 ms or 31000 ms video is refused with a toast, while
     * 3000 to 30999 ms is accepted; with mMaxCount 3 and three videos already picked, a fourth is
     * refused.
     */
    private void checkedVideo(@NonNull VideoViewHolder holder, Video video) {
        if (mSelectedVideos.contains(video)) {
            unSelectVideo(video.getSelectIndex() - 1); // "-1"的原因是 list index从0开始
            setItemSelect(video, holder, false);
        } else {

            if (video.getDuration() >= 31000L) {
                ToastUtil.show("暂不支持30秒以上视频");
                return;
            }

            if (video.getDuration() < 3000L) {
                ToastUtil.show("暂不支持3秒以下视频");
                return;
            }

            // clearVideoSelect empties the list first, so single mode never holds more than one
            // pick.
            if (isSingle) {
                clearVideoSelect();
                selectVideo(video);
            } else {
                if (mMaxCount >= 0 && mSelectedVideos.size() >= mMaxCount) {
                    ToastUtil.show("最多可选" + mMaxCount + "段视频");
                    return;
                }
                selectVideo(video);
                setItemSelect(video, holder, true);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the camera cell.
        if (useCamera) return getVideoCount() + 1;
        return getVideoCount();
    }

    private int getVideoCount() {
        return mVideos == null ? 0 : mVideos.size();
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View root = LayoutInflater.from(mContext).inflate(R.layout.adapter_videos_item, viewGroup, false);
        return new VideoViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int i) {
        if (useCamera && i == 0) {
            // The camera cell shows a camera and no video; a tap goes to OnCameraClick.
            Glide.with(mContext).clear(holder.videoImage);
            holder.videoImage.setImageResource(android.R.drawable.ic_menu_camera);
            holder.maskView.setAlpha(0.2f);
            holder.durationText.setVisibility(View.GONE);
            holder.selectIcon.setVisibility(View.GONE);
            holder.selectIndexText.setVisibility(View.GONE);
            // The holder may have been disabled by setVideoCannotSelect for an earlier video, so
            // it is enabled again here.
            holder.itemView.setEnabled(true);
            holder.itemView.setOnClickListener(v -> {
                if (mVideoClickListener != null) {
                    mVideoClickListener.OnCameraClick();
                }
            });
            return;
        }

        final Video video = getVideo(i);
        Glide.with(mContext)
                .load(video.getPath())
                .centerCrop()
                .into(holder.videoImage);

        // Holders are recycled, so the selection look is set again on every bind.
        setItemSelect(video, holder, mSelectedVideos.contains(video));

        holder.durationText.setVisibility(View.VISIBLE);
        holder.durationText.setText(formatDuration(video.getDuration()));

        holder.selectIcon.setOnClickListener(view -> checkedVideo(holder, video));

        holder.itemView.setOnClickListener(v -> {
            if (mCanPreview) {
                // click video item
                if (mVideoClickListener != null) {
                    // The position is read when the tap happens rather than taken from the bound
                    // i, and the camera offset is removed so the listener gets an index into the
                    // video list.
                    int position = holder.getBindingAdapterPosition();
                    mVideoClickListener.OnItemClick(video, useCamera ? (position - 1) : position);
                }
            } else {
                checkedVideo(holder, video);
            }
        });

        // This runs after setItemSelect so that the dimmed mask overrides its alpha; the else
        // branch undoes the dimming on recycled holders.
        if (mSelectedIds.contains(video.getId())) {
            setVideoCannotSelect(holder);
        } else {
            holder.itemView.setEnabled(true);
            holder.selectIcon.setEnabled(true);
            holder.selectIcon.setAlpha(1f);
        }

    }

    /**
     * In multi mode a picked cell shows its index with a 0.5 mask and hides the icon, while an
     * unpicked cell shows the icon under a 0.2 mask. The index text changes only when the index is
     * above zero.
     */
    private void setItemSelect(Video video, VideoViewHolder holder, boolean isSelected) {
        if (isSingle) {
            holder.selectIndexText.setVisibility(View.GONE);
            holder.selectIcon.setVisibility(View.GONE);

            holder.maskView.setAlpha(0.2f);
        } else {
            if (isSelected) {

                if (video.getSelectIndex() > 0) {
                    holder.selectIndexText.setText(video.getSelectIndex() + "");
                }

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
    }

    /**
     * Acts only when exactly one video is picked: it finds that video's list position, empties the
     * selection and refreshes that cell, shifted by one when the camera cell is shown. The cleared
     * video keeps its old select index.
     */
    private void clearVideoSelect() {
        if (mSelectedVideos != null && mSelectedVideos.size() == 1) {
            int position = mVideos.indexOf(mSelectedVideos.get(0));
            mSelectedVideos.clear();
            if (position != -1) {
                notifyItemChanged(useCamera ? position + 1 : position);
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void selectVideo(Video video) {
        // The index is set before the video is added, so the first pick gets 1 and the second gets
        // 2.
        video.setSelectIndex(mSelectedVideos.size() + 1);
        mSelectedVideos.add(video);
        if (mVideoSelectListener != null) {
            mVideoSelectListener.OnVideoSelect(mSelectedVideos, video, true, mSelectedVideos.size());
        }
        notifyDataSetChanged(); // 让布局文件中的selectIndexView文字刷新
    }

    /**
     * Drops one video and tells the listener, but does not renumber the remaining picks or refresh
     * any view.
     */
    private void unSelectVideo(Video video) {
        video.setSelectIndex(-1);
        mSelectedVideos.remove(video);

        if (mVideoSelectListener != null) {
            mVideoSelectListener.OnVideoSelect(mSelectedVideos, video, false, mSelectedVideos.size());
        }
    }

    /**
     * selectIndex is a zero-based position in mSelectedVideos, not an adapter position. Example:
     * with A=1, B=2 and C=3 picked, unSelectVideo(0) leaves B=1 and C=2.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void unSelectVideo(int selectIndex) {
        Video video = mSelectedVideos.get(selectIndex);
        video.setSelectIndex(-1);
        notifyItemChanged(selectIndex);
        mSelectedVideos.remove(video);

        // Walks the video list in order and renumbers each remaining pick by its place in
        // mSelectedVideos. It stops with a full refresh once count reaches the number of picks,
        // which happens on the first pass when no picks remain.
        int count = 0;
        for (int i = 0; i < getVideoCount(); i++) {
            Video temp = mVideos.get(i);

            for (int j = 0; j < mSelectedVideos.size(); j++) {
                if (mSelectedVideos.get(j) == temp) {
                    temp.setSelectIndex(j + 1);
                    count++;
                }
            }

            if (count == mSelectedVideos.size()) {
                notifyDataSetChanged();
                break;
            }
        }


        if (mVideoSelectListener != null) {
            mVideoSelectListener.OnVideoSelect(mSelectedVideos, video, false, mSelectedVideos.size());
        }
    }

    /**
     * Returns the live list, so changes made by the caller change the adapter's selection too.
     */
    public List<Video> getSelectVideos() {
        return mSelectedVideos;
    }

    /**
     * Matches videos by path rather than by the equality that contains uses elsewhere.
     */
    private boolean isSelected(Video video) {
        for (Video videoSelected : mSelectedVideos) {
            if (videoSelected.getPath().equals(video.getPath())) {
                return true;
            }
        }
        return false;
    }

    public void setOnVideoSelectListener(OnVideoSelectListener onVideoSelectListener) {
        mVideoSelectListener = onVideoSelectListener;
    }

    /**
     * A null or empty argument clears the ids without rebinding any cell. Otherwise ids that are
     * not numbers are dropped silently and every cell is rebound.
     */
    public void setSelectedIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            mSelectedIds.clear();
            return;
        }
        mSelectedIds.clear();
        for (String id : ids) {
            try {
                mSelectedIds.add(Long.parseLong(id));
            } catch (NumberFormatException ignored) {
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A disabled view delivers no clicks, so taps on both the cell and its icon are ignored.
     */
    private void setVideoCannotSelect(VideoViewHolder holder) {
        holder.itemView.setEnabled(false);
        holder.maskView.setAlpha(0.7f);

        holder.selectIcon.setEnabled(false);
        holder.selectIcon.setAlpha(0.3f);
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView videoImage;
        ImageView maskView;
        TextView durationText;
        ImageView selectIcon;
        TextView selectIndexText;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);

            videoImage = itemView.findViewById(R.id.iv_video);
            maskView = itemView.findViewById(R.id.iv_masking);
            durationText = itemView.findViewById(R.id.tv_duration);
            selectIcon = itemView.findViewById(R.id.iv_select);
            selectIndexText = itemView.findViewById(R.id.tv_select);
        }
    }

    public interface OnVideoClickListener {

        /**
         * 点击视频item
         *
         * @param video
         * @param position
         */
        void OnItemClick(Video video, int position);

        /**
         * 点击拍照
         */
        void OnCameraClick();
    }

    public interface OnVideoSelectListener {

        /**
         * @param selectedVideos 当前已经选中的视频
         * @param selectedVideo  本次选中或取消选中的视频
         * @param checked        是否选中
         * @param selectIndex    当前已选中视频的数量
         */
        void OnVideoSelect(List<Video> selectedVideos, Video selectedVideo, boolean checked, int selectIndex);
    }

    private Video getVideo(int i) {
        // Removes the camera offset, so with the camera cell shown, position 1 maps to video 0.
        return mVideos.get(useCamera ? i - 1 : i);
    }

    /**
     * Cuts the duration down to whole seconds, so 95500 ms becomes 95 s and shows as "01:35".
     */
    private String formatDuration(long durationMs) {
        long durationSes = durationMs / 1000;
        long minutes = durationSes / 60;
        long seconds = durationSes % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

}

/*
 * Shows the albums in a RecyclerView from a private copy of the folder list taken at construction;
 * a null list gives an empty adapter, and the copy never changes afterwards. Each bind fills the
 * row's name, its count text, its cover through Glide and its check mark, which is visible only on
 * the row at mSelectedPosition. A tap moves that position, redraws only the old and new rows, and
 * then hands the tapped Folder to the listener.
 */
package com.quadelin.shiji.imagesearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.shiji.R;
import com.quadelin.shiji.imagesearch.entry.Folder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The pickers' album list: one row per Folder with its cover, name and item count. The shown
 * album (the first one until another is tapped) carries a check. Tapping a row reports the folder
 * through OnFolderSelectListener.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    /**
     * Same values as MediaPickerActivity.MEDIA_TYPE_PHOTO / MEDIA_TYPE_VIDEO.
     */
    private static final int MEDIA_TYPE_PHOTO = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    private final Context mContext;
    /**
     * A copy rather than the caller's list, so later changes to that list do not reach the adapter
     * and shift its positions.
     */
    private final List<Folder> mFolders = new ArrayList<>();
    private final int mMediaType;
    /**
     * Starts at 0, so the first row is checked before any tap; in an empty list no row matches.
     */
    private int mSelectedPosition = 0;
    private OnFolderSelectListener mFolderSelectListener;

    /**
     * An album list of images.
     */
    public FolderAdapter(Context context, List<Folder> folders) {
        this(context, folders, MEDIA_TYPE_PHOTO);
    }

    /**
     * mediaType 2 labels the item counts as videos; any other value as images.
     */
    public FolderAdapter(Context context, List<Folder> folders, int mediaType) {
        this.mContext = context;
        if (folders != null) {
            this.mFolders.addAll(folders);
        }
        this.mMediaType = mediaType;
    }

    public void setOnFolderSelectListener(OnFolderSelectListener listener) {
        this.mFolderSelectListener = listener;
    }

    @Override
    public int getItemCount() {
        return mFolders.size();
    }

    @NonNull
    @Override
    public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(mContext).inflate(R.layout.adapter_folder_item, parent, false);
        return new FolderViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
        final Folder folder = mFolders.get(position);
        holder.nameText.setText(folder.getName());

        // The count string is formatted with getCount(); for example, an album of 12 items in a
        // photo adapter gets the image-count text formatted with 12.
        holder.countText.setText(mContext.getString(mMediaType == MEDIA_TYPE_VIDEO
                ? R.string.community_folder_video_count : R.string.community_folder_image_count, folder.getCount()));

        // Covers are local files; Glide takes a video file's frame as its picture.
        String cover = folder.getCoverPath();
        if (cover != null && !cover.isEmpty()) {
            Glide.with(mContext).load(new File(cover)).centerCrop().into(holder.coverImage);
        } else {
            // Clearing cancels any load still pending on this recycled holder, so the previous
            // album's cover cannot land on a row without a cover.
            Glide.with(mContext).clear(holder.coverImage);
            holder.coverImage.setImageDrawable(null);
        }

        holder.selectIcon.setVisibility(position == mSelectedPosition ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The position is read when the tap happens, not taken from the bind, because rows
                // can move after binding; NO_POSITION means the row is no longer bound, so the tap
                // is dropped.
                int clicked = holder.getBindingAdapterPosition();
                if (clicked == RecyclerView.NO_POSITION) {
                    return;
                }
                // The check moves before the listener runs, so the list is already up to date when
                // the listener handles the folder.
                selectPosition(clicked);
                if (mFolderSelectListener != null) {
                    mFolderSelectListener.OnFolderSelect(mFolders.get(clicked));
                }
            }
        });
    }

    private void selectPosition(int position) {
        int previous = mSelectedPosition;
        mSelectedPosition = position;
        // Tapping the checked row again redraws nothing, but the listener is still called.
        if (previous != position) {
            notifyItemChanged(previous);
            notifyItemChanged(position);
        }
    }

    static class FolderViewHolder extends RecyclerView.ViewHolder {

        ImageView coverImage;
        TextView nameText;
        TextView countText;
        ImageView selectIcon;

        public FolderViewHolder(@NonNull View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.iv_folder_cover);
            nameText = itemView.findViewById(R.id.tv_folder_name);
            countText = itemView.findViewById(R.id.tv_folder_count);
            selectIcon = itemView.findViewById(R.id.iv_folder_select);
        }
    }

    public interface OnFolderSelectListener {

        /**
         * @param folder the album tapped in the list
         */
        void OnFolderSelect(Folder folder);
    }
}

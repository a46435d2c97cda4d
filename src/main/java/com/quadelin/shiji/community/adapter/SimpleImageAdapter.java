/*
 * A ViewPager adapter that shows one image per path. Each page is a new DragImageLayout whose main
 * image Glide loads from a URL when the path starts with "http", and from a local file otherwise.
 * The adapter keeps its own copy of the paths, and setDataSource replaces it. Because
 * getItemPosition always answers POSITION_NONE, every existing page is destroyed and rebuilt on
 * each data change.
 */
package com.quadelin.shiji.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.quadelin.shiji.community.view.DragImageLayout;
import com.quadelin.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;

public class SimpleImageAdapter extends PagerAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<String> imagePaths = new ArrayList<>();
    View.OnDragListener dragListener;

    /**
     * This constructor leaves dragListener null, and each DragImageLayout then receives that null.
     */
    public SimpleImageAdapter(Context context, ArrayList<String> list) {

        this.context = context;
        this.imagePaths.clear();
        this.imagePaths.addAll(list);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public SimpleImageAdapter(Context context, ArrayList<String> list,View.OnDragListener onDragListener) {

        this.context = context;
        this.imagePaths.clear();
        this.imagePaths.addAll(list);
        this.dragListener = onDragListener;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Pages are matched by the view itself, since instantiateItem returns the DragImageLayout
        // as its key.
        return view == ((DragImageLayout) o);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        DragImageLayout dragImageLayout = new DragImageLayout(context,dragListener);
        ImageView imageView = dragImageLayout.getMainImage();
        String path = imagePaths.get(position);
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        if (path.startsWith("http")) {
            Glide.with(context)
                    .load(path)
                    .into(imageView);
        } else {
            File file = new File(path);
            Glide.with(context)
                    .load(file)
                    .into(imageView);
        }

        // The tag records the path and the id records the position at creation. Both stay as set
        // until the page is rebuilt.
        dragImageLayout.setTag(path);
        dragImageLayout.setId(position);
        container.addView(dragImageLayout);

        return dragImageLayout;
    }

    public void setDataSource(ArrayList<String> paths) {
        this.imagePaths.clear();
        imagePaths.addAll(paths);
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added to the container.
        container.removeView((FrameLayout) object);
    }


    @Override
    public int getItemPosition(Object object) {

        LogUtil.d("getItemPosition::" + imagePaths.size());
        // POSITION_NONE makes ViewPager drop and recreate every page after notifyDataSetChanged,
        // so new paths at old positions show their own images.
        return POSITION_NONE;
    }
}

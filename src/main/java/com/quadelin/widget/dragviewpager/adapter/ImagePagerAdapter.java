package com.quadelin.widget.dragviewpager.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quadelin.widget.dragviewpager.page.ImageDetailFragment;

import java.util.List;

/**
 * One ImageDetailFragment per image URL. The constructor sets itself as the pager's adapter, so
 * the host only builds it. getItem returns the fragment that is
 * actually in the pager for a position, so its view can serve as a shared element.
 */
public class ImagePagerAdapter extends FragmentPagerAdapter {

    private final Activity mActivity;
    private final List<String> mImgs;
    @Nullable
    private final List<String> mDownloadImgs;
    private final SparseArray<ImageDetailFragment> mFragments = new SparseArray<>();

    /**
     * @param imgs         the URLs shown, one page each
     * @param downloadImgs the URL each page's download menu saves, by position; null, or a
     *                     missing or empty entry, saves the shown URL
     * @param startPos     the page the host shows first
     */
    public ImagePagerAdapter(Activity activity, FragmentManager fm, List<String> imgs,
                             @Nullable List<String> downloadImgs, ViewPager pager, int startPos) {
        // ImageDetailFragment loads on setUserVisibleHint, so the hint is kept.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        mActivity = activity;
        mImgs = imgs;
        mDownloadImgs = downloadImgs;
        // The host moves to startPos itself, after its page listener is in place.
        pager.setAdapter(this);
    }

    @Override
    public int getCount() {
        return mImgs.size();
    }

    /**
     * The fragment in the pager for this position, or a new one when there is none yet.
     */
    @NonNull
    @Override
    public ImageDetailFragment getItem(int position) {
        ImageDetailFragment fragment = mFragments.get(position);
        if (fragment == null) {
            fragment = ImageDetailFragment.newInstance(mActivity, mImgs.get(position),
                    downloadUrl(position));
            mFragments.put(position, fragment);
        }
        return fragment;
    }

    /**
     * After the activity is recreated the fragment manager hands back the restored fragment
     * without calling getItem, so the one really shown is recorded here.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageDetailFragment item = (ImageDetailFragment) super.instantiateItem(container, position);
        mFragments.put(position, item);
        return item;
    }

    private String downloadUrl(int position) {
        if (mDownloadImgs != null && position < mDownloadImgs.size()
                && !TextUtils.isEmpty(mDownloadImgs.get(position))) {
            return mDownloadImgs.get(position);
        }
        return mImgs.get(position);
    }
}

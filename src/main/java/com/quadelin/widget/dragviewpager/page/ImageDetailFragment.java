/*
 * Shows one image full-screen in a zoomable subsampling view, using Glide to download it to a
 * cached file and then handing that file to the view. The two URLs are packed into the arguments
 * by newInstance and read back in onCreate; onCreateView sets up the view and a long-press
 * download menu. Loading is attempted from initData, which runs from onActivityCreated and
 * whenever setUserVisibleHint reports the page visible, and the isNewCreate flag decides whether a
 * load really starts. Once the image is set, a tap closes the host activity and a host that
 * implements OnLoadListener hears onLoadSuccess.
 */
package com.quadelin.widget.dragviewpager.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.share.DownloadImageMenuFragment;
import com.quadelin.utils.LogUtil;

import java.io.File;

@Instrumented
public class ImageDetailFragment extends Fragment {

    /**
     * Source shown in the view; it is an empty string when no arguments were given.
     */
    private String mImageUrl;
    /**
     * Passed to the long-press download menu and may differ from the displayed URL.
     */
    private String mDownloadUrl;
    private SubsamplingScaleImageView mImageView;
    private OnLoadListener onLoadListener;
    private OnImageListener onImageListener;
    /**
     * Message code that makes animationHandler run startAmi.
     */
    private final int MSG_START_ANI = 300001;
    private static Activity mActivity;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs the
     * fragment.
     */
    Handler animationHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == MSG_START_ANI) {
                startAmi();
            }
        }
    };

    /**
     * Gates the Glide load in initData: set true in onActivityCreated and cleared whenever
     * setUserVisibleHint reports the page hidden.
     */
    private boolean isNewCreate = false;//是否新建

    private boolean isVisible = false;//当前Fragment是否可见

    /**
     * Always fires onInit first, then loads only when attached and isNewCreate is set. For
     * example, if a page is shown, swiped away and swiped back, onInit fires again but nothing is
     * reloaded, because hiding cleared the flag.
     */
    @SuppressLint(value = "CheckResult")
    private void initData() {

        if (onImageListener != null) {
            onImageListener.onInit();
        }

        if (getActivity() != null && isNewCreate) {
            RequestOptions options = new RequestOptions();
            // ALL keeps both the original data and transformed results in Glide's disk cache.
            options.diskCacheStrategy(DiskCacheStrategy.ALL);

            // downloadOnly delivers the cached file, not a decoded bitmap, so the subsampling view
            // can decode tiles from the file uri itself.
            Glide.with(this)
                    .load(mImageUrl)
                    .apply(options)
                    .downloadOnly(new ViewTarget<SubsamplingScaleImageView, File>(mImageView) {
                        @Override
                        public void onResourceReady(
                                @NonNull File resource,
                                @Nullable Transition<? super File> transition) {
                            // Keeps a second delivery from setting the image again, re-registering
                            // the click and firing onLoadSuccess twice.
                            if (!mImageView.isImageLoaded()) {
                                mImageView.setImage(ImageSource.uri(Uri.fromFile(resource)));
                                mImageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
                                mImageView.setMinimumScaleType(3);
                                mImageView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER_IMMEDIATE);
                                // Releases any postponed enter transition of the host activity now
                                // that the image has been set.
                                ActivityCompat.startPostponedEnterTransition(getActivity());
                                // Replaces the placeholder listener from onCreateView, so closing
                                // on tap only works after a successful load.
                                mImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(View view) {
                                        VdsAgent.onClick(this, view);
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                            // Called right after finish so the fade applies to the
                                            // closing activity.
                                            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                        }
                                    }
                                });

                                if (onLoadListener != null) {
                                    onLoadListener.onLoadSuccess();
                                }
                            }
                        }

                        @NonNull
                        @Override
                        public SubsamplingScaleImageView getView() {
                            return super.getView();
                        }
                    });
        }
    }


    /**
     * The activity goes into a static field that every instance shares, so the last call wins. It is
     * cleared when a page hosted by that activity is destroyed.
     */
    public static ImageDetailFragment newInstance(Activity activity, String imageUrl, String downloadUrl) {
        mActivity = activity;
        return newInstance(imageUrl, downloadUrl);
    }


    /**
     * Moves the view vertically by the distance between the screen centre and the view's centre.
     * For example, a 2000px-high display gives center_y 1000; a view with top 200 and height 1200
     * has centre 800, so yDrop is 200 and the view slides down 200px over 500 ms.
     */
    private void startAmi() {

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int center_x = width / 2;
        int center_y = height / 2;
        int img_center_y = this.mImageView.getHeight() / 2;
        int center = mImageView.getHeight() / 2;
        center = center + mImageView.getTop();
        int yDrop = center_y - center;
        LogUtil.d("top:" + mImageView.getTop() + " left:" + mImageView.getLeft() + "   center:" + mImageView.getCenter());
        LogUtil.d("位置:" + center);
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, yDrop);
        animation.setDuration(500);//设置动画持续时间
        animation.setRepeatCount(0);//设置重复次数
        // Both fill flags together keep the view drawn at the translated spot after the animation
        // ends; a view animation moves only the drawing, not the layout bounds.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setRepeatMode(Animation.REVERSE);
        //将动画设置到ImageView控件上
        mImageView.startAnimation(animation);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Missing arguments produce empty strings rather than null.
        mImageUrl = args != null ? args.getString("url", "") : "";
        mDownloadUrl = args != null ? args.getString("downloadUrl", "") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The container supplies layout params only; the fragment manager attaches the view
        // itself.
        View v = inflater.inflate(com.quadelin.shiji.R.layout.image_detail_fragment, container, false);
        mImageView = (SubsamplingScaleImageView) v.findViewById(com.quadelin.shiji.R.id.image);
        mImageView.setMaxScale(10);
        mImageView.setZoomEnabled(true);
        mImageView.setMinimumScaleType(3);

        // Until a load replaces this listener, a tap does nothing beyond the VdsAgent call.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
            }
        });
        // Returning true consumes the long press, so no click follows it.
        mImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LogUtil.d("mImageUrl-------------" + mDownloadUrl);
                // Reuses a dialog already shown under this tag and gives it the current download
                // URL. This uses the host activity's platform fragment manager, not this
                // fragment's.
                DownloadImageMenuFragment newDownloadDialog = (DownloadImageMenuFragment) getActivity().getFragmentManager().findFragmentByTag("mNewDownloadDialog");
                if (newDownloadDialog == null) {
                    newDownloadDialog = new DownloadImageMenuFragment();
                }
                // A new Bundle each time makes sure a reused dialog sees this page's current
                // download URL.
                Bundle b = new Bundle();
                b.putString("url", mDownloadUrl);
                newDownloadDialog.setArguments(b);
                newDownloadDialog.show(getActivity().getFragmentManager(), "mNewDownloadDialog");
                return true;
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag must be set before initData, or this first call would skip the load.
        isNewCreate = true;
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the decoder and bitmaps held by the subsampling view.
        mImageView.recycle();
        // Clears the shared static only when it still points to this page's host, so a reference
        // stored for another activity survives.
        if (mActivity == getActivity()) {
            mActivity = null;
        }
    }

    public void setOnImageListener(OnImageListener onImageListener) {
        this.onImageListener = onImageListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is used as the load callback only if it implements OnLoadListener.
        if (getActivity() instanceof OnLoadListener) {
            onLoadListener = (OnLoadListener) getActivity();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity once detached.
        onLoadListener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisible) {
            initData();
        } else {
            isNewCreate = false;
        }
    }

    /**
     * Writes the URLs under the keys "url" and "downloadUrl", which onCreate reads back.
     */
    public static ImageDetailFragment newInstance(String imageUrl, String downloadUrl) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putString("url", imageUrl);
        args.putString("downloadUrl", downloadUrl);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    /**
     * Implemented by the host activity and picked up in onAttach; onLoadSuccess fires after the
     * first successful image set.
     */
    public interface OnLoadListener {
        void onLoadStart();

        void onLoadSuccess();

        void onLoadFailed();
    }

    /**
     * Registered through setOnImageListener; onInit fires on every initData call.
     */
    public interface OnImageListener {
        void onInit();
    }
}

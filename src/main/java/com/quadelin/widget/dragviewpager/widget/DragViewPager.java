package com.quadelin.widget.dragviewpager.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * A ViewPager of pictures that closes by dragging down: a mostly vertical, downward drag on a page
 * that is not zoomed in moves and shrinks that page and fades the background. Let go beyond
 * CLOSE_FRACTION of the height it reports onPictureRelease; otherwise the page springs back. A
 * single tap (not a double tap or long press) reports onPictureClick.
 */
public class DragViewPager extends ViewPager {

    /**
     * Part of the pager's height the page must be dragged down to close on release.
     */
    private static final float CLOSE_FRACTION = 0.15f;
    /**
     * The page shrinks with the drag down to this scale, reached at half the height.
     */
    private static final float MIN_SCALE = 0.5f;
    private static final long RESTORE_DURATION = 200;

    private IAnimClose mIAnimClose;
    private final int mTouchSlop;
    private final GestureDetector mTapDetector;

    private float mDownX;
    private float mDownY;
    private boolean mMultiTouch;
    private boolean mDragging;
    private View mDragView;
    private Drawable mBackground;
    private ValueAnimator mBackgroundAnimator;
    private int mScrollState = SCROLL_STATE_IDLE;

    /**
     * Told about the drag-to-close gesture and single taps.
     */
    public interface IAnimClose {
        /**
         * The page was let go far enough down to close; view is the dragged page, still moved.
         */
        void onPictureRelease(View view);

        /**
         * A single tap on the pager.
         */
        void onPictureClick();

        /**
         * The page is being dragged; x and y are its current offsets in pixels.
         */
        void onPictureSwapDown(View view, float x, float y);
    }

    public DragViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mIAnimClose != null && !mDragging) {
                    mIAnimClose.onPictureClick();
                }
                return false;
            }
        });
        // ViewPager keeps its scroll state to itself; a drag down starts only while it is idle.
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                mScrollState = state;
            }
        });
    }

    public void setIAnimClose(IAnimClose iAnimClose) {
        mIAnimClose = iAnimClose;
    }

    /**
     * Watches every event here rather than in onInterceptTouchEvent, because a zoomable child may
     * forbid interception. Once a drag down starts, the children and the pager get a cancel and the
     * rest of the gesture belongs to the drag.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mTapDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mMultiTouch = false;
                mDragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mDragging) {
                    return true;
                }
                mMultiTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    updateDrag(ev);
                    return true;
                }
                if (shouldStartDrag(ev)) {
                    View page = findCurrentPage();
                    if (page != null && !isZoomedIn(page)) {
                        startDrag(ev, page);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mDragging) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    endDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * ViewPager can throw on pointer indexes when a child pinches; such an event is not taken.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * One finger, no page scroll under way, and a move down past the touch slop at least twice as
     * far as sideways.
     */
    private boolean shouldStartDrag(MotionEvent ev) {
        if (mMultiTouch || ev.getPointerCount() > 1 || mScrollState != SCROLL_STATE_IDLE
                || getAdapter() == null || getAdapter().getCount() == 0) {
            return false;
        }
        float dx = ev.getRawX() - mDownX;
        float dy = ev.getRawY() - mDownY;
        return dy > mTouchSlop && dy > Math.abs(dx) * 2;
    }

    private void startDrag(MotionEvent ev, View page) {
        mDragging = true;
        mDragView = page;
        page.animate().cancel();
        if (mBackgroundAnimator != null) {
            mBackgroundAnimator.cancel();
        }
        mBackground = findBackground();
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        updateDrag(ev);
    }

    /**
     * The page follows the finger from the down point; scale and background alpha fall with the
     * distance dragged down.
     */
    private void updateDrag(MotionEvent ev) {
        float dx = ev.getRawX() - mDownX;
        float dy = ev.getRawY() - mDownY;
        float fraction = getHeight() > 0 ? Math.max(0f, dy) / getHeight() : 0f;
        float scale = Math.max(MIN_SCALE, 1f - fraction);
        mDragView.setTranslationX(dx);
        mDragView.setTranslationY(dy);
        mDragView.setScaleX(scale);
        mDragView.setScaleY(scale);
        setBackgroundAlpha((int) (255 * Math.max(0f, 1f - fraction * 2)));
        if (mIAnimClose != null) {
            mIAnimClose.onPictureSwapDown(mDragView, dx, dy);
        }
    }

    private void endDrag(boolean released) {
        View view = mDragView;
        mDragView = null;
        if (released && mIAnimClose != null && view.getTranslationY() > getHeight() * CLOSE_FRACTION) {
            mIAnimClose.onPictureRelease(view);
            return;
        }
        view.animate()
                .translationX(0f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(RESTORE_DURATION)
                .start();
        restoreBackground();
    }

    private void restoreBackground() {
        if (mBackground == null) {
            return;
        }
        final Drawable background = mBackground;
        mBackgroundAnimator = ValueAnimator.ofInt(background.getAlpha(), 255);
        mBackgroundAnimator.setDuration(RESTORE_DURATION);
        mBackgroundAnimator.addUpdateListener(animation ->
                background.setAlpha((Integer) animation.getAnimatedValue()));
        mBackgroundAnimator.start();
    }

    private void setBackgroundAlpha(int alpha) {
        if (mBackground != null) {
            mBackground.setAlpha(alpha);
        }
    }

    /**
     * The pager's own background, else its parent's (the page behind the pictures), made
     * private to this view tree so fading it touches no other screen.
     */
    private Drawable findBackground() {
        Drawable background = getBackground();
        if (background == null && getParent() instanceof View) {
            background = ((View) getParent()).getBackground();
        }
        return background == null ? null : background.mutate();
    }

    /**
     * The page shown now: among the non-decor children, the one whose left edge is nearest the
     * scroll position.
     */
    private View findCurrentPage() {
        int target = getScrollX() + getPaddingLeft();
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (child.getVisibility() != VISIBLE
                    || (params instanceof LayoutParams && ((LayoutParams) params).isDecor)) {
                continue;
            }
            int distance = Math.abs(child.getLeft() - target);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }

    /**
     * True when the page holds a picture enlarged past its fitted scale, which pans instead.
     */
    private static boolean isZoomedIn(View page) {
        SubsamplingScaleImageView image = findScaleImage(page);
        if (image != null) {
            return image.isReady() && image.getScale() > image.getMinScale() * 1.01f;
        }
        return page.canScrollVertically(-1);
    }

    private static SubsamplingScaleImageView findScaleImage(View view) {
        if (view instanceof SubsamplingScaleImageView) {
            return (SubsamplingScaleImageView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SubsamplingScaleImageView found = findScaleImage(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

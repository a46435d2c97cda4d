package com.quadelin.shiji.community.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quadelin.model.ProductTag;
import com.quadelin.utils.ImageUtils;

import java.util.ArrayList;

/**
 * One page of the image editor: the main image, fitted and centred, with product TagViews laid
 * over it. Tags are moved by drag and drop; the drag listener (ImageEditActivity) is set on this
 * layout and moves a dropped tag with setX/setY, so a tag's position is its X/Y inside this
 * layout.
 * <p>
 * Stored positions (ProductTag newX/newY) are relative to the picture as shown: the tag's centre
 * as a fraction of the picture's width and height from its top-left corner, 0..1. So a tag keeps
 * its place on the picture whatever the screen size.
 */
public class DragImageLayout extends FrameLayout {

    private ImageView mMainImage;

    /**
     * Pixel size of the picture from resizeViews; 0 or less when unknown, in which case the image
     * view fills the layout and fitCenter letterboxes the picture inside it.
     */
    private int mImageWidth;
    private int mImageHeight;

    /**
     * The picture's area at the last layout, in this layout's coordinates. When it changes (the
     * picture arrives, or the layout is resized) the tags are moved along with it.
     */
    private final RectF mLastArea = new RectF();

    public DragImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragImageLayout(Context context, OnDragListener onDragListener) {
        super(context);
        init();
        setOnDragListener(onDragListener);
    }

    private void init() {
        mMainImage = new ImageView(getContext());
        mMainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mMainImage, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public ImageView getMainImage() {
        return mMainImage;
    }

    /**
     * Sizes the main image to a picture of width x height pixels, scaled to fit this layout and
     * centred, so the image view's bounds are the picture's. A size of 0 or less in either
     * direction lets the image view fill the layout again.
     */
    public void resizeViews(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        requestLayout();
    }

    /**
     * Same as resizeViews(int, int) with the size read from a local image file (as displayed,
     * EXIF rotation applied). An unreadable file lets the image view fill the layout.
     */
    public void resizeViews(String path) {
        String[] size = ImageUtils.getImageSize(path);
        resizeViews(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LayoutParams params = (LayoutParams) mMainImage.getLayoutParams();
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
        // The fields are changed in place right before the children are measured, so no extra
        // layout pass is requested.
        if (mImageWidth > 0 && mImageHeight > 0 && availableWidth > 0 && availableHeight > 0 && bounded) {
            float scale = Math.min(availableWidth / (float) mImageWidth, availableHeight / (float) mImageHeight);
            params.width = Math.max(1, Math.round(mImageWidth * scale));
            params.height = Math.max(1, Math.round(mImageHeight * scale));
        } else {
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
        }
        params.gravity = Gravity.CENTER;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeTags();
    }

    /**
     * Puts newly added tags at their stored place, and moves the others with the picture when its
     * area has changed since the last layout. Tags dropped by the user keep the X/Y they were
     * given.
     */
    private void placeTags() {
        RectF area = getImageArea();
        if (area.width() <= 0 || area.height() <= 0) {
            return;
        }
        boolean areaChanged = mLastArea.width() > 0 && mLastArea.height() > 0 && !mLastArea.equals(area);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof TagView)) {
                continue;
            }
            TagView tagView = (TagView) child;
            if (tagView.isPlacePending()) {
                placeTag(tagView, area, tagView.getPendingX(), tagView.getPendingY());
                tagView.clearPendingPosition();
            } else if (areaChanged) {
                float fractionX = (tagView.getX() + tagView.getWidth() / 2f - mLastArea.left) / mLastArea.width();
                float fractionY = (tagView.getY() + tagView.getHeight() / 2f - mLastArea.top) / mLastArea.height();
                placeTag(tagView, area, clampFraction(fractionX), clampFraction(fractionY));
            }
        }
        mLastArea.set(area);
    }

    /**
     * Centres the tag on the given fraction of the area, then pulls it back so the whole label stays
     * on the picture (a label wider or taller than the picture starts at its left or top edge).
     */
    private void placeTag(TagView tagView, RectF area, float fractionX, float fractionY) {
        int tagWidth = tagView.getWidth();
        int tagHeight = tagView.getHeight();
        float x = area.left + fractionX * area.width() - tagWidth / 2f;
        float y = area.top + fractionY * area.height() - tagHeight / 2f;
        x = Math.max(area.left, Math.min(x, area.right - tagWidth));
        y = Math.max(area.top, Math.min(y, area.bottom - tagHeight));
        tagView.setX(x);
        tagView.setY(y);
    }

    /**
     * The picture's area in this layout's coordinates: the main image's bounds narrowed to where
     * its bitmap is drawn.
     */
    private RectF getImageArea() {
        int[] position = getBitmapPositionInsideImageView(mMainImage);
        float left = mMainImage.getLeft() + position[0];
        float top = mMainImage.getTop() + position[1];
        return new RectF(left, top, left + position[4], top + position[5]);
    }

    /**
     * Adds a tag at the centre of the picture.
     */
    public void addTag(String name, ProductTag tag) {
        addTag(name, tag, 0.5f, 0.5f);
    }

    /**
     * Adds a tag whose centre goes to (x, y) on the picture, as fractions of its width and height
     * (the stored newX/newY). Values outside 0..1 are pulled onto the picture. It is placed at the
     * next layout, once its own size is known.
     */
    public void addTag(String name, ProductTag tag, float x, float y) {
        TagView tagView = new TagView(getContext(), name, tag);
        tagView.setPendingPosition(clampFraction(x), clampFraction(y));
        addView(tagView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    /**
     * Removes the TagView whose ProductTag is the given object (what a TagView's getTag() returns).
     * Does nothing when no tag matches.
     */
    public void removeTag(Object tag) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof TagView && tag.equals(((TagView) child).getTag())) {
                removeViewAt(i);
                return;
            }
        }
    }

    /**
     * The ProductTags of all tags on this page, in the order they were added, with newX/newY set to
     * where each label's centre sits on the picture (fractions 0..1, see the class comment). The
     * same ProductTag objects the tags were added with are returned. Before the first layout a tag
     * reports the position it was added with.
     */
    public ArrayList<ProductTag> getTagInfo() {
        ArrayList<ProductTag> tags = new ArrayList<>();
        RectF area = getImageArea();
        boolean hasArea = area.width() > 0 && area.height() > 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof TagView)) {
                continue;
            }
            TagView tagView = (TagView) child;
            ProductTag tag = tagView.getTag();
            if (tagView.isPlacePending()) {
                tag.setNewX(tagView.getPendingX());
                tag.setNewY(tagView.getPendingY());
            } else if (hasArea) {
                float centerX = tagView.getX() + tagView.getWidth() / 2f;
                float centerY = tagView.getY() + tagView.getHeight() / 2f;
                tag.setNewX(clampFraction((centerX - area.left) / area.width()));
                tag.setNewY(clampFraction((centerY - area.top) / area.height()));
            }
            tags.add(tag);
        }
        return tags;
    }

    private static float clampFraction(float value) {
        if (Float.isNaN(value)) {
            return 0.5f;
        }
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Where the bitmap is drawn inside the image view, relative to the view's top-left corner:
     * {left, top, right, bottom, width, height} in pixels, clipped to the view. With no drawable
     * yet (or before layout) the whole view is reported, which is also the picture's area after
     * resizeViews.
     */
    public static int[] getBitmapPositionInsideImageView(ImageView imageView) {
        int[] result = new int[6];
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        Drawable drawable = imageView.getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            result[2] = viewWidth;
            result[3] = viewHeight;
            result[4] = viewWidth;
            result[5] = viewHeight;
            return result;
        }

        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        int drawnWidth = Math.round(drawable.getIntrinsicWidth() * scaleX);
        int drawnHeight = Math.round(drawable.getIntrinsicHeight() * scaleY);
        int left = Math.round(values[Matrix.MTRANS_X]) + imageView.getPaddingLeft();
        int top = Math.round(values[Matrix.MTRANS_Y]) + imageView.getPaddingTop();

        int right = Math.min(viewWidth, left + drawnWidth);
        int bottom = Math.min(viewHeight, top + drawnHeight);
        left = Math.max(0, left);
        top = Math.max(0, top);

        result[0] = left;
        result[1] = top;
        result[2] = right;
        result[3] = bottom;
        result[4] = Math.max(0, right - left);
        result[5] = Math.max(0, bottom - top);
        return result;
    }
}

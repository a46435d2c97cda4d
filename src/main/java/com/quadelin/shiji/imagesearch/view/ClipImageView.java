/*
 * Shows a bitmap under a translucent dark overlay with a transparent circle cut out at the view's
 * centre, and lets the user drag and pinch-zoom the image through mMatrix. Moves that would
 * uncover part of the square target area are refused. clipImage then exports that centred square
 * from the drawing cache. The target size is fixed in the constructors from the screen size,
 * onLayout places the target square at the view centre, and setBitmapData must be called before
 * touch handling works, because mMatrix stays null until init runs. onTouchEvent reads the image
 * bounds from mMatrix on every event and checks them against the target square.
 */
package com.quadelin.shiji.imagesearch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.quadelin.widget.dragviewpager.util.ScreenUtils;

public class ClipImageView extends AppCompatImageView {

    /**
     * Bitmap height in pixels, set by setBitmapData and used with the matrix scale to find the
     * image's on-screen bottom edge.
     */
    private int mBitmapHeight;
    /**
     * 原始宽高
     */
    private int mBitmapWidth;
    /**
     * Side of the square target area, the smaller screen dimension, so mTargetHeight and
     * mTargetWidth are always equal.
     */
    private int mTargetHeight;
    /**
     * 截取后圆形的宽高
     */
    private int mTargetWidth;



    //-------------------------------onDraw需要使用的属性------------------------//
    private Rect clipRect;

    /**
     * Paints the translucent overlay rectangle, then, with mXfermode set, the circle that clears
     * it.
     */
    private Paint mFrontGroundPaint = new Paint();

    /**
     * DST_OUT removes destination pixels wherever the source is drawn, which is how the circle
     * punches a hole in the overlay.
     */
    private Xfermode mXfermode;
    private RectF clipRectF;

    /**
     * True only while clipImage builds the drawing cache, so onDraw skips the overlay and the
     * export holds just the image.
     */
    private boolean isCutImage;
    private Paint mSycleStokePaint = new Paint();

    public ClipImageView(Context context) {
        super(context);
        setRadius();
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRadius();
    }

    /**
     * Straight-line distance between the first two pointers; the event must carry at least two
     * pointers.
     */
    private float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Called from setBitmapData each time a bitmap is set, so it replaces the matrices and touch
     * anchor rather than reusing old ones.
     */
    private void init() {
        mDownPoint = new PointF();
        mMiddlePoint = new PointF();
        mMatrix = new Matrix();
        mTempMatrix = new Matrix();
        mFrontGroundPaint.setColor(Color.parseColor("#ac000000"));
        mFrontGroundPaint.setStrokeWidth(2f);
        mFrontGroundPaint.setAntiAlias(true);
        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        setScaleType(ScaleType.MATRIX);
        // Centering is posted so it runs after layout, when getWidth and getHeight are no longer
        // zero.
        post(new Runnable() {
            @Override
            public void run() {
                centerAndScaleImage();
            }
        });
    }

    /**
     * Writes the midpoint of the first two pointers into the given point, used as the zoom pivot.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Uses the screen size, not the view size: on a 1080x1920 screen both target sides become
     * 1080.
     */
    private void setRadius() {
        int widthPixels = ScreenUtils.getScreenWidth(getContext());
        int heightPixels = ScreenUtils.getScreenHeight(getContext());

        int minSize;
        if (widthPixels > heightPixels) {
            minSize = heightPixels;
        } else {
            minSize = widthPixels;
        }
        mTargetHeight = minSize;
        mTargetWidth = minSize;
    }

    /**
     * Note that intrinsicWidth holds the bitmap height and intrinsicHeight the bitmap width. For a
     * 2000x1000 bitmap in a 1080x1920 view with target 1080, the first branch gives 1080/2000 =
     * 0.54, raised because 1000*0.54 < 1080 to 1080/1000 = 1.08. Then dx = (1080-2160)/2 = -540
     * and dy = (1920-1080)/2 = 420.
     */
    protected void centerAndScaleImage() {
        float scale;
        float dx, dy;
        float intrinsicWidth = mBitmapHeight;
        float intrinsicHeight = mBitmapWidth;
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        // Taken when the bitmap is at least as wide as it is tall: fit the width to the view, then
        // enlarge until the height covers the target.
        if (intrinsicHeight >= intrinsicWidth) {
            scale = viewWidth / intrinsicHeight;
            if (scale * intrinsicWidth < mTargetHeight) {
                scale = mTargetHeight / intrinsicWidth;
            }
        } else {
            // For a taller bitmap, fit the width if the bitmap height already fits the view
            // height, otherwise fit the height, then enlarge until the width covers the target.
            if (intrinsicWidth <= viewHeight) {
                scale = viewWidth / intrinsicHeight;
            } else {
                scale = viewHeight / intrinsicWidth;
            }
            if (scale * intrinsicHeight < mTargetWidth) {
                scale = mTargetWidth / intrinsicHeight;
            }
        }
        dx = (viewWidth - intrinsicHeight * scale) / 2;
        dy = (viewHeight - intrinsicWidth * scale) / 2;
        // Posted onto the existing matrix, which init has just replaced with an identity matrix,
        // so scale is applied before the centring shift.
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    /**
     * Copies the centred target square of the current view into a new ARGB bitmap. For a 1080x1920
     * view with target 1080, the destination rectangle is (0, -420, 1080, 1500), so the view rows
     * from 420 to 1499 land in the output.
     */
    public Bitmap clipImage() {
        isCutImage = true;
        Paint paint = new Paint();
        setDrawingCacheEnabled(true);
        Bitmap bmp = getDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(mTargetWidth, mTargetHeight, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bitmap);
        mCanvas.drawBitmap(bmp, null, new RectF(-bmp.getWidth() / 2 + mTargetWidth / 2,
                -getHeight() / 2 + mTargetHeight / 2, bmp.getWidth() / 2+ mTargetWidth / 2,
                getHeight() / 2 + mTargetHeight / 2), paint);
        setDrawingCacheEnabled(false);
        bmp.recycle();
        isCutImage = false;
        return bitmap;
    }






    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isCutImage) {
            return;
        }
        // The clip rectangle is created lazily as the full view bounds, since the size is unknown
        // at construction.
        if(clipRectF == null ||clipRectF.isEmpty()){
            clipRect = new Rect(0,0,getWidth(),getHeight());
            clipRectF = new RectF(clipRect);
        }
        // The offscreen layer limits DST_OUT to the overlay; without it the circle would also
        // erase the image drawn by super.onDraw.
        int count = canvas.saveLayer(0, 0,getWidth(),  getHeight(), null);
        canvas.drawRect(clipRect, mFrontGroundPaint);
        mFrontGroundPaint.setXfermode(mXfermode);
        // The hole's radius is half the view width, not half mTargetWidth.
        canvas.drawCircle(mCircleCenterX, mCircleCenterY, getWidth()/2, mFrontGroundPaint);
        canvas.restoreToCount(count);
        // The xfermode is cleared so the next frame's overlay rectangle is drawn normally.
        mFrontGroundPaint.setXfermode(null);


    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The circle centre and the target square's top-left corner are recomputed on every
        // layout, and onTouchEvent uses them as the drag and zoom bounds.
        mCircleCenterX = getWidth() / 2;
        mCircleCenterY = getHeight() / 2;

        mCircleX = mCircleCenterX - mTargetWidth / 2;

        mCircleY = mCircleCenterY - mTargetHeight / 2;
    }

    /**
     * 初始下落时触摸点位
     */
    private PointF mDownPoint;

    /**
     * 原始矩阵
     */
    private Matrix mMatrix;
    /**
     * 临时矩阵
     */
    private Matrix mTempMatrix;
    /**
     * 中间触摸两点,缩放动作的焦点
     */
    private PointF mMiddlePoint;

    /**
     * 拖拽
     */
    private final int MODE_DRAG = 1;
    private final int MODE_NONE = 0;
    private float mCircleCenterY;
    /**
     * Current gesture state, one of the MODE_ constants, and it decides how ACTION_MOVE is
     * handled.
     */
    private int CURR_MODE = MODE_NONE;
    private float mCircleCenterX;

    private final int MODE_POINTER_UP = 3;
    /**
     * 缩放
     */
    private final int MODE_ZOOM = 2;
    /**
     * Pointer distance at the last accepted zoom step, the divisor for the next scale ratio.
     */
    private float mLastDistance;
    /**
     * 裁剪区域的左边界
     */
    private float mCircleX;

    /**
     * 裁剪区域的上边界
     */
    private float mCircleY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No bitmap has been set yet, so the default handling is used.
        if (null == mMatrix) {
            return super.onTouchEvent(event);
        }
        float[] values = new float[9];
        mMatrix.getValues(values);
        // The bounds come from translation (indices 2 and 5) and scale (0 and 4) only, which holds
        // because the matrix is only ever scaled and translated.
        float leftImage = values[2];
        float topImage = values[5];
        float rightImage = values[0] * mBitmapWidth + leftImage;
        float bottomImage = values[4] * mBitmapHeight + topImage;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                CURR_MODE = MODE_DRAG;
                mDownPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                CURR_MODE = MODE_NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Marks a finger lift so the next move re-anchors at the remaining finger instead
                // of jumping by the gap between the two fingers.
                CURR_MODE = MODE_POINTER_UP;
                break;
            case MotionEvent.ACTION_MOVE:
                if (CURR_MODE == MODE_DRAG || CURR_MODE == MODE_POINTER_UP) {
                    if (CURR_MODE == MODE_DRAG) {
                        float tmpDx = event.getX() - mDownPoint.x;
                        float tmpDy = event.getY() - mDownPoint.y;
                        // Each axis's whole delta is dropped, not clamped, if it would uncover the
                        // target. With leftImage -10, mCircleX 0 and a move of +15, the left edge
                        // would reach 5, so dx becomes 0.
                        if (leftImage + tmpDx > mCircleX) {
                            tmpDx = 0;
                        }
                        if (rightImage + tmpDx < mCircleX + mTargetWidth) {
                            tmpDx = 0;
                        }
                        if (topImage + tmpDy > mCircleY) {
                            tmpDy = 0;
                        }
                        if (bottomImage + tmpDy < mCircleY + mTargetHeight) {
                            tmpDy = 0;
                        }
                        mMatrix.postTranslate(tmpDx, tmpDy);
                        mDownPoint.set(event.getX(), event.getY());
                    } else {
                        CURR_MODE = MODE_DRAG;
                        mDownPoint.set(event.getX(), event.getY());
                    }
                } else {
                    // Reached in zoom mode. The pivot is moved to an image edge when that edge
                    // already meets the target, so scaling does not pull it further inward.
                    float tmpDistance = getDistance(event);
                    if (tmpDistance > 10) {
                        float scale = tmpDistance / mLastDistance;
                        if (leftImage >= mCircleX) {
                            mMiddlePoint.x = 0;
                        }
                        if (rightImage <= mCircleX + mTargetWidth) {
                            mMiddlePoint.x = rightImage;
                        }

                        if (topImage >= mCircleY) {
                            mMiddlePoint.y = 0;
                        }

                        if (bottomImage <= mCircleY + mTargetHeight) {
                            mMiddlePoint.y = bottomImage;
                        }

                        // The scale is first tried on a copy. If the result would uncover the
                        // target, returning early skips the matrix update and keeps mLastDistance,
                        // so the next move compares against the older distance.
                        mTempMatrix.set(mMatrix);
                        mTempMatrix.postScale(scale, scale, mMiddlePoint.x, mMiddlePoint.y);
                        float[] tempValue = new float[9];
                        mTempMatrix.getValues(tempValue);
                        float tempLeft = tempValue[2];
                        float tempTop = tempValue[5];
                        float tempRight = tempValue[0] * mBitmapWidth + tempLeft;
                        float tempBottom = tempValue[4] * mBitmapHeight + tempTop;
                        if (tempLeft > mCircleX || tempRight < mCircleX + mTargetWidth) {
                            return true;
                        }
                        if (tempTop > mCircleY || tempBottom < mCircleY + mTargetHeight) {
                            return true;
                        }


                        mMatrix.postScale(scale, scale, mMiddlePoint.x, mMiddlePoint.y);
                        mLastDistance = getDistance(event);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Zoom starts only when the fingers are more than 10 pixels apart, which also
                // keeps the first scale ratio from dividing by a tiny distance.
                if (getDistance(event) > 10) {
                    CURR_MODE = MODE_ZOOM;
                    midPoint(mMiddlePoint, event);
                    mLastDistance = getDistance(event);
                }
                break;
            default:
                break;
        }
        // The matrix is applied after every handled event, including when it has not changed.
        setImageMatrix(mMatrix);
        return true;
    }

    /**
     * A null bitmap is ignored. Otherwise the size is stored before init, because the posted
     * centering reads it.
     */
    public void setBitmapData(Bitmap bitmap){
        if(bitmap == null){
            return;
        }
        mBitmapHeight = bitmap.getHeight();
        mBitmapWidth = bitmap.getWidth();
        setImageBitmap(bitmap);
        init();
    }
}

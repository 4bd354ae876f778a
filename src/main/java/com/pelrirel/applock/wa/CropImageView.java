package com.pelrirel.applock.wa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted and centred in the view with a crop window over it. Dragging the left or
 * right edge resizes the window at the aspect ratio, dragging inside moves it. The window lives in
 * the {@link Edge} coordinates, in view pixels.
 */
public class CropImageView extends View
{
    private Bitmap mBitmap;
    /**
     * Width / height of the crop window.
     */
    private float mAspectRatio = 1f;
    /**
     * Where the picture is drawn, in view pixels.
     */
    private final Rect mImageRect = new Rect();
    private Handle mPressedHandle;
    /**
     * Distance from the touch to the picked handle's point, so the edge or centre does not jump
     * to the finger.
     */
    private float mTouchOffsetX, mTouchOffsetY;
    private final float mHandleRadius;
    private final float mSnapMargin;
    private final Paint mBorderPaint = new Paint();
    private final Paint mSurroundPaint = new Paint();

    public CropImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mHandleRadius = dp(24);
        mSnapMargin = dp(3);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(dp(2));
        mSurroundPaint.setColor(0xB0000000);
    }

    private float dp(float value)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources()
                .getDisplayMetrics());
    }

    public void setImageBitmap(Bitmap bitmap)
    {
        mBitmap = bitmap;
        initCropWindow();
    }

    public void setAspectRatio(float aspectRatio)
    {
        mAspectRatio = aspectRatio;
        initCropWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        initCropWindow();
    }

    /**
     * Fits the picture in the view, then makes the largest window at the aspect ratio that fits
     * the picture, centred on it.
     */
    private void initCropWindow()
    {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0)
        {
            return;
        }
        float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight()
                / mBitmap.getHeight());
        int imageWidth = Math.round(mBitmap.getWidth() * scale);
        int imageHeight = Math.round(mBitmap.getHeight() * scale);
        int imageLeft = (getWidth() - imageWidth) / 2;
        int imageTop = (getHeight() - imageHeight) / 2;
        mImageRect.set(imageLeft, imageTop, imageLeft + imageWidth, imageTop + imageHeight);

        float width = Math.min(imageWidth, imageHeight * mAspectRatio);
        float height = width / mAspectRatio;
        Edge.LEFT.setCoordinate(mImageRect.exactCenterX() - width / 2f);
        Edge.RIGHT.setCoordinate(mImageRect.exactCenterX() + width / 2f);
        Edge.TOP.setCoordinate(mImageRect.exactCenterY() - height / 2f);
        Edge.BOTTOM.setCoordinate(mImageRect.exactCenterY() + height / 2f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (mBitmap == null)
        {
            return;
        }
        canvas.drawBitmap(mBitmap, null, mImageRect, null);

        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();
        // Dims the picture around the window.
        canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, top, mSurroundPaint);
        canvas.drawRect(mImageRect.left, bottom, mImageRect.right, mImageRect.bottom,
                mSurroundPaint);
        canvas.drawRect(mImageRect.left, top, left, bottom, mSurroundPaint);
        canvas.drawRect(right, top, mImageRect.right, bottom, mSurroundPaint);
        canvas.drawRect(left, top, right, bottom, mBorderPaint);
        // Bars on the middle of the two draggable edges.
        float barHalf = Math.min(mHandleRadius, Edge.getHeight() / 4f);
        float centerY = (top + bottom) / 2f;
        mBorderPaint.setStrokeWidth(dp(5));
        canvas.drawLine(left, centerY - barHalf, left, centerY + barHalf, mBorderPaint);
        canvas.drawLine(right, centerY - barHalf, right, centerY + barHalf, mBorderPaint);
        mBorderPaint.setStrokeWidth(dp(2));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (mBitmap == null)
        {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                mPressedHandle = pickHandle(x, y);
                return mPressedHandle != null;
            case MotionEvent.ACTION_MOVE:
                if (mPressedHandle == null)
                {
                    return false;
                }
                mPressedHandle.updateCropWindow(x + mTouchOffsetX, y + mTouchOffsetY,
                        mAspectRatio, mImageRect, mSnapMargin);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPressedHandle = null;
                return true;
        }
        return false;
    }

    /**
     * A touch within the handle radius of the left or right edge picks that edge, the nearer one
     * if both are close; one inside the window picks the centre.
     */
    private Handle pickHandle(float x, float y)
    {
        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();
        mTouchOffsetY = 0;
        if (y >= top - mHandleRadius && y <= bottom + mHandleRadius)
        {
            float toLeft = Math.abs(x - left);
            float toRight = Math.abs(x - right);
            if (Math.min(toLeft, toRight) <= mHandleRadius)
            {
                mTouchOffsetX = toLeft <= toRight ? left - x : right - x;
                return toLeft <= toRight ? Handle.LEFT : Handle.RIGHT;
            }
        }
        if (x > left && x < right && y > top && y < bottom)
        {
            mTouchOffsetX = (left + right) / 2f - x;
            mTouchOffsetY = (top + bottom) / 2f - y;
            return Handle.CENTER;
        }
        return null;
    }

    /**
     * The part of the picture under the crop window, in the picture's own pixels.
     */
    public Bitmap getCroppedImage()
    {
        float scale = (float) mBitmap.getWidth() / mImageRect.width();
        int x = Math.max(0, Math.round((Edge.LEFT.getCoordinate() - mImageRect.left) * scale));
        int y = Math.max(0, Math.round((Edge.TOP.getCoordinate() - mImageRect.top) * scale));
        int width = Math.min(mBitmap.getWidth() - x, Math.round(Edge.getWidth() * scale));
        int height = Math.min(mBitmap.getHeight() - y, Math.round(Edge.getHeight() * scale));
        return Bitmap.createBitmap(mBitmap, x, y, width, height);
    }
}

package com.pelrirel.applock.wa;

import android.graphics.Rect;

/**
 * The four sides of the crop window. Each holds its coordinate in view pixels (x for LEFT and
 * RIGHT, y for TOP and BOTTOM), shared by the crop view and the handle helpers.
 */
enum Edge
{
    LEFT, TOP, RIGHT, BOTTOM;

    /**
     * The crop window is never made narrower or shorter than this, in pixels.
     */
    static final int MIN_CROP_LENGTH_PX = 40;

    private float mCoordinate;

    public float getCoordinate()
    {
        return mCoordinate;
    }

    public void setCoordinate(float coordinate)
    {
        mCoordinate = coordinate;
    }

    public void offset(float distance)
    {
        mCoordinate += distance;
    }

    public static float getWidth()
    {
        return RIGHT.getCoordinate() - LEFT.getCoordinate();
    }

    public static float getHeight()
    {
        return BOTTOM.getCoordinate() - TOP.getCoordinate();
    }

    /**
     * Moves this edge to the touch point. Within snapMargin of the image side it snaps to that
     * side. It stays inside the image, keeps the window at least MIN_CROP_LENGTH_PX both ways once
     * the other side follows the aspect ratio, and is held back where the other side would have to
     * grow past the image.
     */
    public void adjustCoordinate(float x, float y, Rect imageRect, float snapMargin, float
            aspectRatio)
    {
        // Longest this side may be so that the other side, at the ratio, still fits the image.
        float maxLength;
        float minLength;
        if (this == LEFT || this == RIGHT)
        {
            maxLength = Math.min(imageRect.width(), imageRect.height() * aspectRatio);
            minLength = Math.max(MIN_CROP_LENGTH_PX, MIN_CROP_LENGTH_PX * aspectRatio);
        }
        else
        {
            maxLength = Math.min(imageRect.height(), imageRect.width() / aspectRatio);
            minLength = Math.max(MIN_CROP_LENGTH_PX, MIN_CROP_LENGTH_PX / aspectRatio);
        }

        switch (this)
        {
            case LEFT:
                float left = x - imageRect.left < snapMargin ? imageRect.left : x;
                float right = RIGHT.getCoordinate();
                mCoordinate = Math.min(Math.max(left, right - maxLength), right - minLength);
                break;
            case RIGHT:
                float r = imageRect.right - x < snapMargin ? imageRect.right : x;
                float l = LEFT.getCoordinate();
                mCoordinate = Math.max(Math.min(r, l + maxLength), l + minLength);
                break;
            case TOP:
                float top = y - imageRect.top < snapMargin ? imageRect.top : y;
                float bottom = BOTTOM.getCoordinate();
                mCoordinate = Math.min(Math.max(top, bottom - maxLength), bottom - minLength);
                break;
            case BOTTOM:
                float b = imageRect.bottom - y < snapMargin ? imageRect.bottom : y;
                float t = TOP.getCoordinate();
                mCoordinate = Math.max(Math.min(b, t + maxLength), t + minLength);
                break;
        }
    }

    /**
     * Moves this edge, keeping the opposite one where it is, so that width / height equals
     * aspectRatio.
     */
    public void adjustCoordinate(float aspectRatio)
    {
        switch (this)
        {
            case LEFT:
                mCoordinate = RIGHT.getCoordinate() - AspectRatioUtil.calculateWidth(TOP
                        .getCoordinate(), BOTTOM.getCoordinate(), aspectRatio);
                break;
            case RIGHT:
                mCoordinate = LEFT.getCoordinate() + AspectRatioUtil.calculateWidth(TOP
                        .getCoordinate(), BOTTOM.getCoordinate(), aspectRatio);
                break;
            case TOP:
                mCoordinate = BOTTOM.getCoordinate() - AspectRatioUtil.calculateHeight(LEFT
                        .getCoordinate(), RIGHT.getCoordinate(), aspectRatio);
                break;
            case BOTTOM:
                mCoordinate = TOP.getCoordinate() + AspectRatioUtil.calculateHeight(LEFT
                        .getCoordinate(), RIGHT.getCoordinate(), aspectRatio);
                break;
        }
    }

    /**
     * True when this edge lies within margin of its side of rect, or beyond that side.
     */
    public boolean isOutsideMargin(Rect rect, float margin)
    {
        switch (this)
        {
            case LEFT:
                return mCoordinate - rect.left < margin;
            case TOP:
                return mCoordinate - rect.top < margin;
            case RIGHT:
                return rect.right - mCoordinate < margin;
            default:
                return rect.bottom - mCoordinate < margin;
        }
    }

    /**
     * Whether the window would leave imageRect if edge were snapped to its side of imageRect, the
     * opposite edge shifted along with it, and then this edge refitted to aspectRatio.
     */
    public boolean isNewRectangleOutOfBounds(Edge edge, Rect imageRect, float aspectRatio)
    {
        float left = LEFT.getCoordinate();
        float top = TOP.getCoordinate();
        float right = RIGHT.getCoordinate();
        float bottom = BOTTOM.getCoordinate();

        float shift = edge.sideOf(imageRect) - edge.getCoordinate();
        if (edge == LEFT || edge == RIGHT)
        {
            left += shift;
            right += shift;
        }
        else
        {
            top += shift;
            bottom += shift;
        }

        switch (this)
        {
            case LEFT:
                left = right - AspectRatioUtil.calculateWidth(top, bottom, aspectRatio);
                break;
            case RIGHT:
                right = left + AspectRatioUtil.calculateWidth(top, bottom, aspectRatio);
                break;
            case TOP:
                top = bottom - AspectRatioUtil.calculateHeight(left, right, aspectRatio);
                break;
            case BOTTOM:
                bottom = top + AspectRatioUtil.calculateHeight(left, right, aspectRatio);
                break;
        }
        return left < imageRect.left || top < imageRect.top || right > imageRect.right
                || bottom > imageRect.bottom;
    }

    /**
     * Puts this edge on its side of rect. Returns the old coordinate minus the new one, so the
     * opposite edge keeps the window's size when offset by the negated value.
     */
    public float snapToRect(Rect rect)
    {
        float oldCoordinate = mCoordinate;
        mCoordinate = sideOf(rect);
        return oldCoordinate - mCoordinate;
    }

    private float sideOf(Rect rect)
    {
        switch (this)
        {
            case LEFT:
                return rect.left;
            case TOP:
                return rect.top;
            case RIGHT:
                return rect.right;
            default:
                return rect.bottom;
        }
    }
}

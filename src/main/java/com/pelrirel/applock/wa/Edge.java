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
        // Longest the width may be so that the height, at the ratio, still fits the image.
        float maxLength = Math.min(imageRect.width(), imageRect.height() * aspectRatio);
        float minLength = Math.max(MIN_CROP_LENGTH_PX, MIN_CROP_LENGTH_PX * aspectRatio);

        // Only the vertical edges are dragged (through VerticalHandleHelper).
        if (this == LEFT)
        {
            float left = x - imageRect.left < snapMargin ? imageRect.left : x;
            float right = RIGHT.getCoordinate();
            mCoordinate = Math.min(Math.max(left, right - maxLength), right - minLength);
        }
        else
        {
            float right = imageRect.right - x < snapMargin ? imageRect.right : x;
            float left = LEFT.getCoordinate();
            mCoordinate = Math.max(Math.min(right, left + maxLength), left + minLength);
        }
    }

    /**
     * Moves this edge, keeping the opposite one where it is, so that width / height equals
     * aspectRatio.
     */
    public void adjustCoordinate(float aspectRatio)
    {
        float width = AspectRatioUtil.calculateWidth(TOP.getCoordinate(), BOTTOM.getCoordinate(),
                aspectRatio);
        mCoordinate = this == LEFT ? RIGHT.getCoordinate() - width : LEFT.getCoordinate() + width;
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

        // edge is TOP or BOTTOM, this is the dragged LEFT or RIGHT edge.
        float shift = edge.sideOf(imageRect) - edge.getCoordinate();
        top += shift;
        bottom += shift;

        if (this == LEFT)
        {
            left = right - AspectRatioUtil.calculateWidth(top, bottom, aspectRatio);
        }
        else
        {
            right = left + AspectRatioUtil.calculateWidth(top, bottom, aspectRatio);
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

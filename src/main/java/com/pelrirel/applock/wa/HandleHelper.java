package com.pelrirel.applock.wa;

import android.graphics.Rect;

/**
 * Moves the crop window's edges for a dragged {@link Handle}.
 */
abstract class HandleHelper
{
    /**
     * The edges the handle drags, one per direction. Null where the handle drags no edge that way.
     */
    protected final Edge mHorizontalEdge;
    protected final Edge mVerticalEdge;

    HandleHelper(Edge horizontalEdge, Edge verticalEdge)
    {
        mHorizontalEdge = horizontalEdge;
        mVerticalEdge = verticalEdge;
    }

    /**
     * Updates the edges for a touch at (x, y), keeping the window inside imageRect at
     * targetAspectRatio (width / height). Edges within snapMargin of the image side snap to it.
     */
    public abstract void updateCropWindow(float x, float y, float targetAspectRatio, Rect
            imageRect, float snapMargin);
}

package com.pelrirel.applock.wa;

import android.graphics.Rect;

/**
 * Moves the whole crop window so its centre follows the touch, without changing its size.
 */
class CenterHandleHelper extends HandleHelper
{
    CenterHandleHelper()
    {
        super(null, null);
    }

    /**
     * An edge pushed within snapMargin of the image side, or past it, is put on that side and the
     * opposite edge moved by the same amount.
     */
    @Override
    public void updateCropWindow(float x, float y, float targetAspectRatio, Rect imageRect, float
            snapMargin)
    {
        float dx = x - (Edge.LEFT.getCoordinate() + Edge.RIGHT.getCoordinate()) / 2f;
        float dy = y - (Edge.TOP.getCoordinate() + Edge.BOTTOM.getCoordinate()) / 2f;
        Edge.LEFT.offset(dx);
        Edge.RIGHT.offset(dx);
        Edge.TOP.offset(dy);
        Edge.BOTTOM.offset(dy);

        if (Edge.LEFT.isOutsideMargin(imageRect, snapMargin))
        {
            Edge.RIGHT.offset(-Edge.LEFT.snapToRect(imageRect));
        }
        else if (Edge.RIGHT.isOutsideMargin(imageRect, snapMargin))
        {
            Edge.LEFT.offset(-Edge.RIGHT.snapToRect(imageRect));
        }
        if (Edge.TOP.isOutsideMargin(imageRect, snapMargin))
        {
            Edge.BOTTOM.offset(-Edge.TOP.snapToRect(imageRect));
        }
        else if (Edge.BOTTOM.isOutsideMargin(imageRect, snapMargin))
        {
            Edge.TOP.offset(-Edge.BOTTOM.snapToRect(imageRect));
        }
    }
}

/*
 * Handles dragging a single crop edge while an aspect ratio is fixed. It first moves the dragged
 * edge, then recomputes the height from the new left-to-right width and spreads the change equally
 * over top and bottom, so the box grows or shrinks about its vertical centre. If top or bottom
 * then lies beyond the image past the snap margin, and the resulting rectangle would still fit,
 * that edge is snapped to the image and the opposite edge is shifted with it. The dragged edge is
 * then re-fitted to the ratio.
 */
package com.pelrirel.applock.wa;

import android.graphics.Rect;

/**
 * A {@link HandleHelper} that knows how to process touch events associated with vertical-oriented
 * {@link Handle}s.
 */
class VerticalHandleHelper extends HandleHelper
{
    private Edge mEdge;

    public VerticalHandleHelper(Edge edge)
    {
        super(null, edge);
        mEdge = edge;
    }

    @Override
    public void updateCropWindow(float x, float y, float targetAspectRatio, Rect imageRect, float
            snapMargin)
    {
        mEdge.adjustCoordinate(x, y, imageRect, snapMargin, targetAspectRatio);

        // Find new height.
        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();

        float newHeight = AspectRatioUtil.calculateHeight(left, right, targetAspectRatio);
        float currentHeight = bottom - top;
        float heightCorrection = newHeight - currentHeight;
        // Example: a new height of 300 against a current height of 200 gives a correction of 100,
        // so top moves up by 50 and bottom moves down by 50.
        float halfHeightCorrection = heightCorrection / 2f;

        top -= halfHeightCorrection;
        bottom += halfHeightCorrection;

        Edge.TOP.setCoordinate(top);
        Edge.BOTTOM.setCoordinate(bottom);

        if (Edge.TOP.isOutsideMargin(imageRect, snapMargin) && !mEdge.isNewRectangleOutOfBounds
                (Edge.TOP, imageRect, targetAspectRatio))
        {
            // Snapping moves only the top edge, so the bottom is offset by the negated correction
            // to move the box as a whole. The dragged edge is then readjusted so the width matches
            // the ratio again.
            float verticalCorrection = Edge.TOP.snapToRect(imageRect);
            Edge.BOTTOM.offset(-verticalCorrection);
            mEdge.adjustCoordinate(targetAspectRatio);
        }

        if (Edge.BOTTOM.isOutsideMargin(imageRect, snapMargin) && !mEdge
                .isNewRectangleOutOfBounds(Edge.BOTTOM, imageRect, targetAspectRatio))
        {
            // The same correction applies for the bottom edge, offsetting the top by the negated
            // amount that snapToRect returns.
            float verticalCorrection = Edge.BOTTOM.snapToRect(imageRect);
            Edge.TOP.offset(-verticalCorrection);
            mEdge.adjustCoordinate(targetAspectRatio);
        }
    }
}

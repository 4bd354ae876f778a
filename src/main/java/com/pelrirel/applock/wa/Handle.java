package com.pelrirel.applock.wa;

import android.graphics.Rect;

/**
 * The part of the crop window a touch picked: the left or right edge resizes the window at its
 * aspect ratio, the inside moves it.
 */
enum Handle
{
    LEFT(new VerticalHandleHelper(Edge.LEFT)),
    RIGHT(new VerticalHandleHelper(Edge.RIGHT)),
    CENTER(new CenterHandleHelper());

    private final HandleHelper mHelper;

    Handle(HandleHelper helper)
    {
        mHelper = helper;
    }

    public void updateCropWindow(float x, float y, float targetAspectRatio, Rect imageRect, float
            snapMargin)
    {
        mHelper.updateCropWindow(x, y, targetAspectRatio, imageRect, snapMargin);
    }
}

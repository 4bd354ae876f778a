package com.pelrirel.applock.wa;

/**
 * Size arithmetic for a crop window whose aspect ratio is width / height.
 */
class AspectRatioUtil
{
    public static float calculateWidth(float top, float bottom, float targetAspectRatio)
    {
        return (bottom - top) * targetAspectRatio;
    }

    public static float calculateHeight(float left, float right, float targetAspectRatio)
    {
        return (right - left) / targetAspectRatio;
    }
}

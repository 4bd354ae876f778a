package com.pelrirel.applock.wa;

import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

/**
 * The views of one ImageAdapter cell, kept as the cell's tag so a recycled cell skips the lookups.
 */
class Holder
{
    ImageView imageView;
    CardView cardView;
    ImageView selectedIcon;
    FrameLayout frameLayout;
}

package com.pelrirel.applock;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. The banner space is
 * hidden and the full-screen ad is skipped, so the screen that asks for them runs as usual.
 */
public class AdAdmob {

    public AdAdmob(Activity activity) {
    }

    public void BannerAd(RelativeLayout layout, Activity activity) {
        layout.setVisibility(View.GONE);
    }

    public void FullscreenAd(Activity activity) {
    }
}

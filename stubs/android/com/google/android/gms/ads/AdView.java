/*
 * Stand-in for the ad service's banner AdView (an ad service is not rebuilt here): no ad service
 * is reachable, so a load is never filled and no listener is called.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Empty here; the Google Mobile Ads AdView requests a banner.
     */
    public void loadAd(AdRequest adRequest) {
    }
}

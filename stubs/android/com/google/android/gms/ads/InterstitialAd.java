/*
 * Stand-in for the ad service's InterstitialAd (an ad service is not rebuilt here): a load is
 * never filled, so it stays loading and is never shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String adUnitId;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
    }

    /**
     * Never cleared here, unlike the real ad once loading ends.
     */
    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

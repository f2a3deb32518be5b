/*
 * Creates one shared instance on first use. It holds an interstitial ad bound to the application
 * context and builds banner views on request. showInterstitial shows the interstitial only when an
 * earlier request has finished loading; otherwise it starts a load. So the first call after
 * start-up only requests an ad, and a later call can show it.
 */
package com.normetor.cloudserver.utils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.normetor.cloudserver.App;
import com.normetor.cloudserver.R;

public class AdsManager {

    private static AdsManager instance;
    private InterstitialAd interstitialAd;

    public static AdsManager getInstance() {
        if (instance == null) instance = new AdsManager();
        return instance;
    }

    private AdsManager() {
        interstitialAd = new InterstitialAd(App.getContext());
        interstitialAd.setAdUnitId(App.getContext().getString(R.string.interstitial_ad_unit_id));
    }

    public AdView newBannerAd() {
        AdView adView = new AdView(App.getContext());
        adView.setAdUnitId(App.getContext().getString(R.string.banner_ad_unit_id));
        // Each banner starts its own load as soon as it is built.
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public void showInterstitial() {
        if (interstitialAd.isLoaded()) interstitialAd.show();
        else interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}

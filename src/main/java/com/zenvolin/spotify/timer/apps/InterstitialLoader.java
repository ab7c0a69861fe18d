/*
 * Creating an instance immediately builds a new g from the activity, passes it the ad unit id and
 * the built c_2 through its a methods, and stores it in a static field. Code anywhere can then
 * read that object through getInterstitialAd without a reference to the loader.
 */
package com.zenvolin.spotify.timer.apps;

import android.app.Activity;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.g;

public class InterstitialLoader {

    private Activity activity;
    private String adUnitId;
    /**
     * Shared by every instance. Each new loader replaces the object the previous one stored, and
     * the getter returns null until the first loader has been built.
     */
    private static g interstitialAd;

    public InterstitialLoader(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        loadAd();
    }

    public static g getInterstitialAd() {
        return interstitialAd;
    }

    private void loadAd() {
        interstitialAd = new g(activity);
        interstitialAd.a(adUnitId);
        c_2 adLocation = new c_2.a_2().a();
        interstitialAd.a(adLocation);
    }
}

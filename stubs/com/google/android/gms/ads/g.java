/*
 * Stand-in for the ad service's interstitial ad, under the name InterstitialLoader calls. No ad is
 * fetched or shown: it only keeps the ad unit id and the last request it was given.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class g {
    private String adUnitId;
    private c_2 request;

    public g(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Loads an ad for the request; the stand-in only keeps the request. */
    public void a(c_2 request) {
        this.request = request;
    }
}

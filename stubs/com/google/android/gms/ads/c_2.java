/*
 * Stand-in for the ad service's ad request and its builder, under the names InterstitialLoader
 * calls. A request carries nothing here.
 */
package com.google.android.gms.ads;

public class c_2 {

    public static class a_2 {
        /** Builds the request. */
        public c_2 a() {
            return new c_2();
        }
    }
}

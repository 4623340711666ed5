// Stand-in for the ad service (Google Mobile Ads): only the members this app calls. See README.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}

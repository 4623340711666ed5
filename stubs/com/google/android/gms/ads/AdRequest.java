// Stand-in for the ad service (Google Mobile Ads): only the members this app calls. See README.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

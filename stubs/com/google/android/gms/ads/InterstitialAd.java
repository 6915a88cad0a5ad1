// Stand-in for Google Mobile Ads' InterstitialAd: an ad service is not rebuilt; it never has an
// ad, so isLoaded is false and show shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public boolean isLoaded() {
        // Always false here, whereas the real class returns true once an ad has loaded.
        return false;
    }

    public void show() {
    }
}

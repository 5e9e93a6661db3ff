// Stand-in for the ads service: ads are not rebuilt here, and no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that never finishes loading. */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

// Stand-in for the ads service: ads are not rebuilt here, and no ad is ever served.
package com.google.android.gms.ads.reward;

/** What a watched video would pay; the stand-in never hands one out. */
public interface RewardItem {
}

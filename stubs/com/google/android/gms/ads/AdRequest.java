// Stand-in for the ads service: ads are not rebuilt here, and no ad is ever served.
package com.google.android.gms.ads;

/** An ad request; the stand-in has nothing to fill it with. */
public class AdRequest {
    /** The request went through but there was no ad to fill it. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

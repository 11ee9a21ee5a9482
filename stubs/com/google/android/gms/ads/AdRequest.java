// Stand-in for the ad service: an empty ad request.
package com.google.android.gms.ads;

/** An ad request; it carries nothing. */
public class AdRequest {
    private AdRequest() {
    }

    /** Builds an {@link AdRequest}. */
    public static class Builder {
        /** Returns a new request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

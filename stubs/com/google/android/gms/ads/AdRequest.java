/*
 * Stand-in for Google Mobile Ads' AdRequest, an ad service that no registry here serves.
 * The stand-in ad loads with no network, so a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * The device id is ignored.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

/*
 * Stand-in for Google Mobile Ads' rewarded video ad, an ad service that no registry here serves.
 * Plain, with no network: loadAd answers the listener at once, and show opens the ad.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        loaded = true;
        if (listener != null) {
            listener.onRewardedVideoAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Only opened fires, never rewarded or closed.
     */
    public void show() {
        if (listener != null) {
            listener.onRewardedVideoAdOpened();
        }
    }
}

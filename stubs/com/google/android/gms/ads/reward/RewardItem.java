/*
 * Stand-in for Google Mobile Ads' reward item, an ad service that no registry here serves.
 */
package com.google.android.gms.ads.reward;

/**
 * Lacks getType and getAmount.
 */
public interface RewardItem {
}

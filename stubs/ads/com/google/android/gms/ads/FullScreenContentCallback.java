/*
 * Stand-in for Google Mobile Ads, which no package registry here serves. It holds only the members
 * that EvraRia calls and never serves an ad.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}

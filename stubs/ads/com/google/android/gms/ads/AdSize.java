/*
 * Stand-in for Google Mobile Ads, which no package registry here serves. It holds only the members
 * that EvraRia calls and never serves an ad.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}

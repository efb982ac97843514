/*
 * Stand-in for Google Mobile Ads, which no package registry here serves. It holds only the members
 * that EvraRia calls and never serves an ad.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

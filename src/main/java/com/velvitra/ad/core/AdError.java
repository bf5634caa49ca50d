package com.velvitra.ad.core;

/**
 * Why an ad did not load, as the ad SDK reported it.
 */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}

// Stand-in for the Google Mobile Ads SDK's LoadAdError (not served by any registry); no network.
package com.google.android.gms.ads;

/**
 * The stand-in ads never fail; the callers only print it.
 */
public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}

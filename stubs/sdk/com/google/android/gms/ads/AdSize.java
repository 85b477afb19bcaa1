// Stand-in for the Google Mobile Ads SDK's AdSize (not served by any registry); no network.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A banner size in dp.
 */
public class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int height;

    /** Only the height is read (by AdView). */
    public AdSize(int width, int height) {
        this.height = height;
    }

    /**
     * The adaptive banner here is always 50 dp high at the given width.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    public int getHeight() {
        return height;
    }
}

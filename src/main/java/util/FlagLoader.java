package util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.Locale;

/**
 * Placeholder flags: no flag images are bundled, so each country gets two colour bands derived
 * from its code. The same code always gives the same flag; different codes almost always differ.
 */
public class FlagLoader {
    private static final int WIDTH = 48;
    private static final int HEIGHT = 32;

    /**
     * The flag for a country code ("us"), case-insensitive. A null or empty code gives a grey
     * flag.
     */
    public static Drawable load(String country) {
        int[] colors;
        if (StringUtils.isEmpty(country)) {
            colors = new int[]{Color.LTGRAY, Color.LTGRAY};
        } else {
            int hash = country.toLowerCase(Locale.US).hashCode();
            colors = new int[]{bandColor(hash), bandColor(hash * 31 + 17)};
        }
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        drawable.setSize(WIDTH, HEIGHT);
        return drawable;
    }

    /**
     * The flag for a location key: its country is the part before any '-' or '_' ("us-east" is
     * "us").
     */
    public static Drawable getFlag(String location) {
        if (location == null) {
            return load(null);
        }
        return load(location.split("[-_]", 2)[0]);
    }

    private static int bandColor(int seed) {
        float hue = (seed & 0x7fffffff) % 360;
        return Color.HSVToColor(new float[]{hue, 0.7f, 0.9f});
    }
}

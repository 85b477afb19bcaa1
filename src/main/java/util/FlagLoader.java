package util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.Locale;

/**
 * Placeholder flags: no flag images are bundled, so each country gets one solid colour derived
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
        GradientDrawable drawable = new GradientDrawable();
        if (StringUtils.isEmpty(country)) {
            drawable.setColor(Color.LTGRAY);
        } else {
            float hue = (country.toLowerCase(Locale.US).hashCode() & 0x7fffffff) % 360;
            drawable.setColor(Color.HSVToColor(new float[]{hue, 0.7f, 0.9f}));
        }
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
}

package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Locale;

import app.config.AppPrefs;

/**
 * Who the app is, as sent to the API: label, channel, alias, package, signature and local
 * country.
 */
public class AppIdentity {
    /**
     * Channel sent before the API has assigned one.
     */
    private static final String DEFAULT_CHANNEL = "default";

    /**
     * The application's label from its ApplicationInfo, or "" when it cannot be read.
     */
    public static String getLabel(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            CharSequence label = context.getPackageManager().getApplicationLabel(info);
            return label == null ? "" : label.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The channel the API assigned (saved by AppPrefs), or "default" before there is one.
     */
    public static String getChannel(Context context) {
        String channel = AppPrefs.getInstance(context).getChannel();
        return StringUtils.isEmpty(channel) ? DEFAULT_CHANNEL : channel;
    }

    /**
     * The saved alias, or the last part of the package name (e.g. "speedvpn") when none is saved.
     */
    public static String getAlias(Context context) {
        String alias = AppPrefs.getInstance(context).getAlias();
        if (StringUtils.isNotEmpty(alias)) {
            return alias;
        }
        String packageName = context.getPackageName();
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public static String getPackage(Context context) {
        return context.getPackageName();
    }

    /**
     * Lowercase hex SHA-256 of the first signing certificate, or "" when the app has none or it
     * cannot be read.
     */
    public static String getSign(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The country of the device's default locale, lowercase ("us"), or "" when it has none.
     */
    public static String getLocalGeo(Context context) {
        return Locale.getDefault().getCountry().toLowerCase(Locale.US);
    }

    /**
     * Two decimals with a dot, e.g. 4.99 gives "4.99" and 5 gives "5.00". A null price gives "".
     */
    public static String formatPrice(Double price) {
        if (price == null) {
            return "";
        }
        return String.format(Locale.US, "%.2f", price);
    }
}

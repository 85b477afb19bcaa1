package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import app.config.AppPrefs;

/**
 * Device and app facts sent with API requests.
 */
public class DeviceInfo {

    /**
     * The stable id AppPrefs generates on first use and keeps.
     */
    public static String getDeviceId(Context context) {
        return AppPrefs.getInstance(context).getDeviceId();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDisplay() {
        return Build.DISPLAY;
    }

    /**
     * The subscriber id, or "" when there is no SIM or the app may not read it (ordinary apps may
     * not since Android 10).
     */
    public static String getImsi(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = manager == null ? null : manager.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getSerial() {
        return Build.SERIAL;
    }

    /**
     * The installed versionCode, or 0 when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The installed versionName, or "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The Android API level, e.g. 35.
     */
    public static int getAndroidVersion(Context context) {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Lowercase hex SHA-256 of username + ":" + deviceId, so the API can tell the pair was not
     * altered. Nulls count as "".
     */
    public static String generateSecret(String username, String deviceId) {
        try {
            String input = (username == null ? "" : username) + ":" + (deviceId == null ? "" : deviceId);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

package util;

import android.net.Uri;

/**
 * Reads the API gateways AppPrefs stores: plain URL percent-decoding ("%3A" becomes ":"). A '+'
 * stays a '+'. Null gives null.
 */
public class UrlDecoder {

    public static String decode(String str) {
        return Uri.decode(str);
    }
}

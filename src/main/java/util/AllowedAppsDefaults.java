package util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Packages the tunnel never carries, in either smart-route mode: the Play Store and the system
 * download and update services, which must reach the store and the vendor over the real network.
 */
public class AllowedAppsDefaults {
    private static final Set<String> DEFAULT_APPS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "com.android.vending",
            "com.android.providers.downloads",
            "com.google.android.configupdater")));

    /**
     * The same unmodifiable set on every call.
     */
    public static Set<String> getDefaultApps() {
        return DEFAULT_APPS;
    }
}

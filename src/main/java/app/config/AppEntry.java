/*
 * Pairs an app's label with its ApplicationInfo and sorts entries by label ignoring case, so
 * "alpha" comes before "Beta".
 */
package app.config;

import android.content.pm.ApplicationInfo;

public class AppEntry implements Comparable {

    public String label;
    public ApplicationInfo appInfo;

    public int compareByLabel( AppEntry other) {
        return label.toLowerCase().compareTo( other.label.toLowerCase());
    }

    @Override
    public int compareTo(Object o) {
        return compareByLabel((AppEntry)o);
    }
}

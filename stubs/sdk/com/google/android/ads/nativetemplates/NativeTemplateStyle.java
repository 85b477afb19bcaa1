// Stand-in for the Google native ads templates' NativeTemplateStyle (not served by any registry);
// no network; carries no style: the placeholder has one look.
package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {
    private NativeTemplateStyle() {
    }

    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}

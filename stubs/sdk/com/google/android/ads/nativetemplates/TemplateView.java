// Stand-in for the Google native ads templates' TemplateView (not served by any registry); no
// network; shows a native ad as a solid placeholder with its headline ("Ad").
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
    }

    public void setNativeAd(NativeAd nativeAd) {
        TextView text = new TextView(getContext());
        text.setText(nativeAd.getHeadline());
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.GRAY);
        int height = (int) (120 * getResources().getDisplayMetrics().density);
        removeAllViews();
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }
}

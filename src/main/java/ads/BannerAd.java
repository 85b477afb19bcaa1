/*
 * Loads one banner into a wrapper view inside a given container. It picks unit ids by the
 * activity's connection state and retries once with a second unit when the first fails. The
 * constructor builds the AdView and its listener, and loadAd must then be called to request an ad.
 * That call sizes the ad either as a fixed medium rectangle or as an adaptive banner as wide as
 * the container. On a successful load the ad view replaces whatever is in the wrapper, the
 * container is made visible and the optional listener is told.
 */
package ads;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.zenvibex.vpn.activity.MainActivity;

import app.config.AppPrefs;

import util.AdLog;

import us.brarolio.speedvpn.R;

public class BannerAd {
    private Listener listener;
    private Activity activity;
    private ViewGroup parent;
    private AdView adView;
    private String adUnitId;
    private String fallbackAdUnitId;
    private boolean useMediumRectangle;
    private ViewGroup wrapper;

    public BannerAd(MainActivity activity, ViewGroup view, String adUnitId, boolean medium,Listener listener) {
        AppPrefs prefs = AppPrefs.getInstance(activity);
        this.listener = listener;
        this.activity = activity;
        this.parent = view;
        // The wrapper is looked up inside the container, so the container's layout must hold that
        // id. Loaded ads go into the wrapper, while visibility on load is set on the container
        // itself.
        this.wrapper = view.findViewById(R.id.ad_wrapper_2);
        this.useMediumRectangle = medium;
        // Both ids are read once here, so a later change of connection state does not switch units
        // for this instance.
        this.adUnitId = activity.isConnected() ? prefs.getBannerAdOn1Id() : prefs.getBannerAd1Id();
        this.fallbackAdUnitId = activity.isConnected() ? prefs.getBannerAdOn2Id() : prefs.getBannerAd2Id();
        this.adView = new AdView(activity);
        this.adView.setAdUnitId(this.adUnitId);

        this.adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                AdLog.log("Banner AD failed to load: " +adError);

                String requestAdUnitId = adView.getAdUnitId();

                // Only a failure of the primary unit leads to a retry. Once the fallback AdView is
                // in place its unit id differs from the primary, so a failure of the fallback
                // stops here.
                if (!BannerAd.this.adUnitId.equals(requestAdUnitId)) {
                    return;
                }

                // If the preferences hold the same id for both units there is no retry. Otherwise
                // a fresh AdView replaces the field, reuses this same listener, and loadAd sizes
                // and requests it.
                if (!fallbackAdUnitId.equals(requestAdUnitId)) {
                    AdLog.log("trying to load banner 2");
                    adView = new AdView(activity);
                    adView.setAdListener(this);
                    adView.setAdUnitId(fallbackAdUnitId);
                    loadAd();
                }
            }

            @Override
            public void onAdLoaded() {
                AdLog.log("Banner AD loaded");
                super.onAdLoaded();
                // Clearing the wrapper first keeps a single banner in it, including after the
                // fallback view replaced the failed one.
                wrapper.removeAllViews();
                wrapper.addView(adView);
                view.setVisibility(View.VISIBLE);

                if (BannerAd.this.listener != null) {
                    BannerAd.this.listener.onLoaded();
                }
            }
        });
    }

    private AdSize computeAdSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Use the parent's measured width for the ad width.
        // If the ad hasn't been laid out, default to the full screen width.
        float viewWidthPixels = parent.getMeasuredWidth();
        if (viewWidthPixels == 0) {
            viewWidthPixels = widthPixels;
        }

        // Adaptive sizes take density-independent pixels: a 1080-pixel width at density 2.75 gives
        // 392.
        int adWidth = (int) (viewWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // The size is set on the view before each request; the medium rectangle ignores the
        // container width entirely.
        if (this.useMediumRectangle) {
            this.adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        } else {
            AdSize adSize = computeAdSize();
            this.adView.setAdSize(adSize);
        }
        AdLog.log("Banner AD start to load");
        this.adView.loadAd(adRequest);
    }

    public void setHidden(boolean hidden) {
        this.wrapper.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public interface Listener {
        void onLoaded();
    }

}

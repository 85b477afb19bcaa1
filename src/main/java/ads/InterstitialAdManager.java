/*
 * Loads and shows a full-screen ad from two unit ids picked by connection state, falling back to
 * the second unit when the first fails. startLoad sets the state flags and starts the first
 * request. The load callbacks update the shared flags canLoad, loading and loaded and keep the
 * resulting ad, and the first unit's callback also reports its load time to analytics in buckets.
 * show displays at most one ad per load cycle and always leaves the manager ready to load again.
 */
package ads;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvibex.vpn.activity.MainActivity;

import app.config.AppPrefs;

import util.AdLog;

public class InterstitialAdManager {
    private MainActivity activity;
    private String unitIdFirst;
    private String unitIdSecond;

    /**
     * canLoad, loading and loaded describe one load cycle and are read by callers through the
     * getters. shown blocks a second show until startLoad clears it.
     */
    private boolean canLoad = true;
    private boolean loading = false;
    private boolean loaded = false;
    private boolean shown = false;
    /**
     * Set by startLoad and read by both success callbacks, so the second unit's interval includes
     * the time the first unit spent failing.
     */
    private long loadStartTime = 0;

    private InterstitialAd firstAd;

    private InterstitialAd secondAd;

    private FirebaseAnalytics analytics;

    public InterstitialAdManager(MainActivity activity) {
        AppPrefs prefs = AppPrefs.getInstance(activity);
        this.analytics = FirebaseAnalytics.getInstance(activity);
        this.activity = activity;
        this.unitIdFirst = activity.isConnected() ? prefs.getFullAdOn1Id() : prefs.getFullAd1Id();
        this.unitIdSecond = activity.isConnected() ? prefs.getFullAdOn2Id() : prefs.getFullAd2Id();
    }

    private void loadFirst() {
        AdLog.log("full AD 1 start to load");
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, unitIdFirst, adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                AdLog.log("full AD 1 loaded");
                firstAd = interstitialAd;
                canLoad = false;
                loading = false;
                loaded = true;
                long loadTime = System.currentTimeMillis();
                long interval = loadTime - loadStartTime;
                // Buckets are upper bounds in milliseconds: a 7000 ms load is past 5000 and falls
                // into the 8000 bucket. A non-positive interval, such as after a clock change, is
                // not logged.
                if (interval > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("interval", interval);
                    if (interval <=5000) {
                        analytics.logEvent("ad_load_full_s1_05", bundle);
                    } else if (interval<=8000) {
                        analytics.logEvent("ad_load_full_s1_08", bundle);
                    } else if (interval<=10000) {
                        analytics.logEvent("ad_load_full_s1_10", bundle);
                    } else if (interval<=12000) {
                        analytics.logEvent("ad_load_full_s1_12", bundle);
                    } else if (interval<=15000) {
                        analytics.logEvent("ad_load_full_s1_15", bundle);
                    } else {
                        analytics.logEvent("ad_load_full_s1_b15", bundle);
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Clearing the field means show will not pick up a first ad from an earlier cycle.
                // The flags stay in the loading state while the second unit is tried.
                firstAd = null;
                AdLog.log("full AD 1 fail to load: " + adError);
                loadSecond();
            }
        });
    }

    private void loadSecond() {
        AdLog.log("full AD 2 start to load");
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, unitIdSecond, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                AdLog.log("full AD 2 loaded");
                secondAd = interstitialAd;
                canLoad = false;
                loading = false;
                loaded = true;
                long loadTime = System.currentTimeMillis();
                long interval = loadTime - loadStartTime;
                if (interval > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("interval", interval);
                    analytics.logEvent("ad_load_full_s2", bundle);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                AdLog.log("full AD 2 fail to load: " + adError);
                secondAd = null;
                // Both units failed, so the cycle ends with nothing loaded and the manager free to
                // load again.
                canLoad = true;
                loading = false;
                loaded = false;
            }
        });
    }

    public boolean isCanLoad() {
        return canLoad;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Nothing here checks whether a load is already running; the flags are simply overwritten and
     * shown is cleared so the next loaded ad can be shown.
     */
    public void startLoad() {
        loadStartTime = System.currentTimeMillis();
        canLoad = false;
        loading = true;
        loaded = false;
        shown = false;
        loadFirst();
    }

    public void show() {
        try {
            if (shown) {
                AdLog.log("full AD showed, pass");
                return;
            }
            // The first unit's ad is preferred; the second is used only when the first is null.
            if (firstAd != null) {
                AdLog.log("full AD 1 to show");
                firstAd.show(activity);
                shown = true;
            } else if (secondAd != null) {
                AdLog.log("full AD 2 to show");
                secondAd.show(activity);
                shown = true;
            }
        } finally {
            // These run even when nothing was shown or show threw, so any call to show ends the
            // cycle and lets the next startLoad proceed.
            canLoad = true;
            loading = false;
            loaded = false;
        }
    }
}

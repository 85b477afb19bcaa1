/*
 * Keeps one native ad loaded from two unit ids held in string resources and shows it in a template
 * view. Two AdLoaders share one callback that stores the ad, destroying any previous one, while
 * each loader has its own listener. On failure the first listener falls back to the second unit
 * and the second listener ends the cycle; a click on either resets the state. loadIfNeeded decides
 * from the flags, the ad's age and its show count whether to start a new load, and showNativeAd
 * inflates the layout into a container and binds the current ad.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import util.AdLog;

import us.brarolio.speedvpn.R;

public class NativeAdManager {
    private AdLoader loaderFirst;
    private AdLoader loaderSecond;
    private NativeAd nativeAd;
    private Context context;
    /**
     * canLoad false with loaded false means a load is running; canLoad false with loaded true
     * means an ad is ready.
     */
    private boolean canLoad = true;
    private boolean loading = false;
    private boolean loaded = false;

    /**
     * lastLoadTime and showCount let loadIfNeeded refresh an ad that is older than 30 minutes or
     * has been shown twice.
     */
    private long lastLoadTime = 0;
    private int showCount = 0;

    public NativeAdManager(Context context) {
        this.context = context;
        this.loaderFirst = buildLoader(context.getString(R.string.admob_native_1), new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // After a click the flags and show count are reset, so the next loadIfNeeded
                // fetches a new ad.
                reset();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                AdLog.log("native AD 1 fail to load: " + loadAdError);
                // The flags stay in the loading state while the second unit is tried.
                loadSecond();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdLog.log("native AD 1 finish");
                lastLoadTime = System.currentTimeMillis();
                canLoad = false;
                loading = false;
                loaded = true;
            }
        });
        this.loaderSecond = buildLoader(context.getString(R.string.admob_native_2), new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                reset();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                canLoad = true;
                loading = false;
                loaded = false;
                AdLog.log("native AD 2 fail to load: " + loadAdError);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdLog.log("native AD 2 finish");
                lastLoadTime = System.currentTimeMillis();
                canLoad = false;
                loading = false;
                loaded = true;
            }
        });
    }

    private AdLoader buildLoader(String unitId, AdListener listener) {
        return new AdLoader.Builder(context, unitId).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // The previous ad is destroyed before the field is replaced, so this
                        // manager holds one NativeAd at a time.
                        destroyNativeAd();
                        NativeAdManager.this.nativeAd = nativeAd;
                    }
                }).withAdListener(listener)
                .build();
    }

    public void destroyNativeAd() {
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
            this.nativeAd = null;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadFirst() {
        AdLog.log("native AD 1 start to load");
        AdRequest.Builder builder = new AdRequest.Builder();
        this.loaderFirst.loadAd(builder.build());
        canLoad = false;
        loading = true;
        loaded = false;
    }

    public void loadSecond() {
        AdLog.log("native AD 2 start to load");
        AdRequest.Builder builder = new AdRequest.Builder();
        this.loaderSecond.loadAd(builder.build());
        canLoad = false;
        loading = true;
        loaded = false;
    }

    public void reset() {
        canLoad = true;
        loading = false;
        loaded = false;
        showCount = 0;
    }

    public void showNativeAd(Activity activity, ViewGroup container) {
        AdLog.log("show native ad");
        if (this.nativeAd != null) {
            // Counted only when an ad was bound; two counted shows make loadIfNeeded reset and
            // reload.
            showCount++;
            // Inflating with a root attaches the layout to the container and returns the
            // container, so the template is found within it. Each call adds another copy of the
            // layout.
            View view = activity.getLayoutInflater().inflate(R.layout.ad_unified, container);
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
            TemplateView template = (TemplateView) view.findViewById(R.id.my_template);
            template.setStyles(styles);
            template.setNativeAd(this.nativeAd);
        } else {
            AdLog.log("no native ad, pass");
        }
    }

    public void loadIfNeeded(Settings settings) {
        if (!this.canLoad) {
            if (this.loaded) {
                // 1800000 ms is 30 minutes. An ad loaded 31 minutes ago, or one shown twice, is
                // reset and reloaded, while a younger ad shown once is kept.
                if (System.currentTimeMillis() - this.lastLoadTime > 1800000L || this.showCount >= 2) {
                    reset();
                } else {
                    // not long passed.
                    return;
                }
            } else {
                // loading
                return;
            }
        }
        // Reached when canLoad was already true or was just reset; the first unit is always tried
        // first.
        loadFirst();
    }

    public interface Settings {

    }
}

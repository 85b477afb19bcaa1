/*
 * Robolectric tests of the app's banner, interstitial and native ad classes, run against
 * preferences seeded with two banner units and two full-screen units. setUp resets the AppPrefs
 * singleton, seeds it with those units, a user and a loopback gateway, and then builds
 * MainActivity. The FailingUnits shadow replaces the interstitial load, so a test can make chosen
 * units fail. The tests run the main looper by hand with idle() or idleFor, so posted callbacks
 * and elapsed time happen only where a test asks for them.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zenvibex.vpn.activity.ExApplication;
import com.zenvibex.vpn.activity.MainActivity;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.config.AppPrefs;
import app.config.UserInfo;
import us.brarolio.speedvpn.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.FailingUnits.class, instrumentedPackages = "ads")
public class AdsTest {
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    /** The SDK reporting a failed load for the units named in failing; others load as the stand-in does. */
    @Implements(InterstitialAd.class)
    public static class FailingUnits {
        /**
         * Static, so entries stay from one test to the next until setUp clears them.
         */
        static final Set<String> failing = new HashSet<>();

        @Implementation
        protected static void load(Context context, String unit, AdRequest request, InterstitialAdLoadCallback callback) {
            if (failing.contains(unit)) {
                // The callback runs before load returns, so a test sees the outcome without idling
                // the looper.
                callback.onAdFailedToLoad(new LoadAdError(3, "no fill"));
            } else {
                // The ad is built reflectively with its unit id; the tests later read that id back
                // from the "Ad shown" log line.
                callback.onAdLoaded(ReflectionHelpers.callConstructor(InterstitialAd.class,
                        ClassParameter.from(String.class, unit)));
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton makes getInstance create it again against this test's
        // application, so values from an earlier test do not carry over.
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        AppPrefs prefs = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        prefs.setPreferGateway("http://127.0.0.1:1");
        prefs.saveUserInfo(new UserInfo(new JSONObject().put("username", "u").put("password", "p")));
        prefs.setBannerAd1Id("banner-1");
        prefs.setBannerAd2Id("banner-2");
        prefs.setFullAd1Id("full-1");
        prefs.setFullAd2Id("full-2");
        // Seeding happens before setup(), so the activity's create and resume already see these
        // unit ids.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // The set is cleared only after the activity is built; from here on, each test decides
        // which units fail.
        FailingUnits.failing.clear();
    }

    private static void idle() {
        // Runs every task already due on the main looper, where the ad callbacks and view changes
        // are posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerShowsFirstUnitThenFallbackOnceOnFailure() {
        ViewGroup parent = main.findViewById(R.id.banner_wrapper);
        ViewGroup wrapper = parent.findViewById(R.id.ad_wrapper_2);
        AtomicInteger loaded = new AtomicInteger();
        // The callback fires once per unit tried: 1 after banner-1, and 2 once the fallback to
        // banner-2 has been placed.
        new BannerAd(main, parent, "unused", false, loaded::incrementAndGet).loadAd();
        idle();
        AdView first = (AdView) wrapper.getChildAt(0);
        assertEquals("banner-1", first.getAdUnitId());
        assertEquals(1, loaded.get());

        // The listener is read from the AdView's private field and called directly to report a
        // failed load.
        AdListener listener = ReflectionHelpers.getField(first, "adListener");
        listener.onAdFailedToLoad(new LoadAdError(3, "no fill"));
        idle();
        AdView fallback = (AdView) wrapper.getChildAt(0);
        assertEquals("banner-2", fallback.getAdUnitId());
        assertEquals(2, loaded.get());
        // The fallback's own failure is not retried.
        listener.onAdFailedToLoad(new LoadAdError(3, "no fill"));
        idle();
        assertSame(fallback, wrapper.getChildAt(0));
        assertEquals(2, loaded.get());
    }

    private static String lastShown() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("InterstitialAd");
        // Assumes at least one entry under the tag, since an empty log makes get(-1) throw.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void interstitialFromFirstUnitElseSecondElseLoadsAgain() {
        InterstitialAdManager ads = new InterstitialAdManager(main);
        ads.startLoad();
        idle();
        assertTrue(ads.isLoaded());
        ads.show();
        assertEquals("Ad shown: full-1", lastShown());
        // After a show, the manager reports that it can load again.
        assertTrue(ads.isCanLoad());

        FailingUnits.failing.add("full-1");
        ads.startLoad();
        // No idle is needed here: the shadow answers synchronously, and the failure of full-1
        // falls through to full-2 within the same startLoad call.
        assertTrue(ads.isLoaded());
        ads.show();
        assertEquals("Ad shown: full-2", lastShown());

        FailingUnits.failing.add("full-2");
        ads.startLoad();
        // With both units failing, nothing is loaded, but isCanLoad stays true so that a later
        // startLoad can try again.
        assertFalse(ads.isLoaded());
        assertTrue(ads.isCanLoad());
    }

    @Test
    public void nativeAdReloadedOnMainScreenResumeAfterTwoShowsOrThirtyMinutes() {
        // This is the application-wide manager; its load is already under way, and idling lets it
        // finish.
        NativeAdManager ads = ExApplication.nativeAdManager;
        idle();
        assertTrue(ads.isLoaded());
        // A resume with a fresh, unshown ad keeps that ad.
        screen.pause().resume();
        assertTrue("a fresh ad is kept", ads.isLoaded());

        FrameLayout box = new FrameLayout(main);
        ads.showNativeAd(main, box);
        assertNotNull(box.findViewById(R.id.my_template));
        ads.showNativeAd(main, box);
        // After two shows, this resume starts a reload, so isLoaded stays false until the looper
        // runs.
        screen.pause().resume();
        assertFalse("two shows: reloading", ads.isLoaded());
        idle();
        assertTrue(ads.isLoaded());

        // The looper clock moves 29 minutes past the reload above; the ad is still under 30
        // minutes old, so the resume keeps it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        screen.pause().resume();
        assertTrue(ads.isLoaded());
        // Two more minutes make 31, past 30 minutes, so the next resume reloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        screen.pause().resume();
        assertFalse("30 minutes old: reloading", ads.isLoaded());
    }
}

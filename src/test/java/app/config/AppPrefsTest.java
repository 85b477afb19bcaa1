package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    private AppPrefs prefs;

    @Before
    public void freshPrefs() {
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        prefs = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Preferred gateway first, the 11 built-in hosts, then the stored gateways decoded: added ones
     * newest first and cut to five, merged ones moved to the end.
     */
    @Test
    public void apiHostsPutPreferredFirstAndStoredGatewaysLast() {
        prefs.addApiGateways(Arrays.asList("g1", "g2", "g3", "g4", "g5", "g6"));
        prefs.mergeApiGateways(Arrays.asList("g4", "http%3A%2F%2Fg7%3A8080"));
        prefs.setPreferGateway("http://pref:8080");

        List hosts = prefs.getApiHosts();

        assertEquals("http://pref:8080", hosts.get(0));
        assertEquals(1 + 11 + 6, hosts.size());
        assertEquals(Arrays.asList("g6", "g5", "g3", "g2", "g4", "http://g7:8080"), hosts.subList(12, 18));
    }

    /** What AppPrefs stores as JSON reads back the same. */
    @Test
    public void storedModelsReadBackUnchanged() throws Exception {
        UserInfo user = new UserInfo(new JSONObject().put("username", "speed_1").put("password", "p")
                .put("signInUsername", "a@b.test").put("signInPassword", "q").put("loginType", 1)
                .put("vipType", 1).put("vipEndSec", 2000000000).put("needRecover", true).put("subsId", "s"));
        prefs.saveUserInfo(user);
        assertEquals(user.toJson(), prefs.getUserInfo().toJson());

        prefs.setLocationList(Arrays.asList(new Location(new JSONObject().put("location", "jp")
                .put("country", "jp").put("name", "Japan").put("info", "Tokyo").put("locale", "ja_JP"))));
        Location location = (Location) prefs.getLocationList().get(0);
        assertEquals(Arrays.asList("jp", "jp", "Japan", "Tokyo", "ja_JP"), Arrays.asList(location.getLocation(),
                location.getCountry(), location.getName(), location.getInfo(), location.getLocale()));

        prefs.setProductList(Arrays.asList(new Product(new JSONObject().put("id", "vip_30days")
                .put("name", "VIP").put("price", 4.99))));
        Product product = (Product) prefs.getProductList().get(0);
        assertEquals("vip_30days", product.getId());
        assertEquals(4.99, product.getPrice(), 0);

        prefs.saveVersion(new VersionInfo(new JSONObject().put("versionCode", 42).put("upgradeUrl", "market://x")));
        assertEquals(42, prefs.getVersion().getVersionCode());
        assertEquals("market://x", prefs.getVersion().getUpgradeUrl());
        prefs.saveVersion(null);
        assertNull(prefs.getVersion());
    }
}

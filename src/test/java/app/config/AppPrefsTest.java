package app.config;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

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
}

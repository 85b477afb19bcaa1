/*
 * Checks that UserInfo uses the sign-in credentials only when both are present. Remaining
 * subscription time is subsEndSec minus dataTimeSec, held at zero.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    /** Sign-in credentials win only as a complete pair; subscription time left never goes negative. */
    @Test
    public void effectiveCredentialsAndSubscriptionTimeLeft() throws Exception {
        // Both sign-in fields are set, so su/sp apply; 5000 - 4200 gives 800 seconds left.
        UserInfo signedIn = new UserInfo(new JSONObject().put("username", "u").put("password", "p")
                .put("signInUsername", "su").put("signInPassword", "sp").put("subsEndSec", 5000).put("dataTimeSec", 4200));
        // signInPassword is empty, so the plain u/p pair applies; 4000 - 4200 would be -200, and
        // the result is 0.
        UserInfo halfPair = new UserInfo(new JSONObject().put("username", "u").put("password", "p")
                .put("signInUsername", "su").put("signInPassword", "").put("subsEndSec", 4000).put("dataTimeSec", 4200));

        assertEquals("su/sp", signedIn.getEffectiveUsername() + "/" + signedIn.getEffectivePassword());
        assertEquals("u/p", halfPair.getEffectiveUsername() + "/" + halfPair.getEffectivePassword());
        assertEquals(800, signedIn.getSubsRemainingSec());
        assertEquals(0, halfPair.getSubsRemainingSec());
    }
}

package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @Test
    public void parcelRoundTripKeepsEveryField() throws Exception {
        UserInfo user = new UserInfo(new JSONObject().put("username", "u").put("password", "p")
                .put("channel", "c").put("alias", "a").put("signInUsername", "su").put("signInPassword", "sp")
                .put("loginType", 1).put("vipType", 2).put("vipEndSec", 1000).put("vipRemainSec", 7)
                .put("email", "e").put("needRecover", true).put("sessionTime", 3600).put("subsId", "s")
                .put("subsEndSec", 5000).put("dataTimeSec", 4200));
        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        UserInfo copy = UserInfo.CREATOR.createFromParcel(parcel);

        assertEquals(user.toJson(), copy.toJson());
        parcel.recycle();
    }

    /** Sign-in credentials win only as a complete pair; remaining times never go negative. */
    @Test
    public void effectiveCredentialsAndRemainingTime() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        UserInfo signedIn = new UserInfo(new JSONObject().put("username", "u").put("password", "p")
                .put("signInUsername", "su").put("signInPassword", "sp").put("vipEndSec", now + 600)
                .put("subsEndSec", 5000).put("dataTimeSec", 4200));
        UserInfo halfPair = new UserInfo(new JSONObject().put("username", "u").put("password", "p")
                .put("signInUsername", "su").put("signInPassword", "").put("vipEndSec", now - 10)
                .put("subsEndSec", 4000).put("dataTimeSec", 4200));

        assertEquals("su/sp", signedIn.getEffectiveUsername() + "/" + signedIn.getEffectivePassword());
        assertEquals("u/p", halfPair.getEffectiveUsername() + "/" + halfPair.getEffectivePassword());
        long remaining = signedIn.getRemainingVipSec();
        assertTrue(remaining > 590 && remaining <= 600);
        assertEquals(800, signedIn.getSubsRemainingSec());
        assertEquals(0, halfPair.getRemainingVipSec());
        assertEquals(0, halfPair.getSubsRemainingSec());
    }
}

/*
 * Builds a Gateway from JSON with only ip and cert, writes it to a Parcel and reads it back
 * through CREATOR, checking that the missing port returns as null.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    /** A gateway whose JSON has no port crosses a Parcel, such as an intent extra. */
    @Test
    public void aGatewayWithoutAPortCrossesAParcel() throws Exception {
        Parcel parcel = Parcel.obtain();
        new Gateway(new JSONObject().put("ip", "10.0.0.1").put("cert", "c")).writeToParcel(parcel, 0);
        // Rewinds so createFromParcel reads from the first written value.
        parcel.setDataPosition(0);
        Gateway read = Gateway.CREATOR.createFromParcel(parcel);
        // Recycled only after the Gateway has been read.
        parcel.recycle();

        assertEquals("10.0.0.1", read.getIp());
        assertEquals("c", read.getCert());
        assertNull(read.getPort());
    }
}

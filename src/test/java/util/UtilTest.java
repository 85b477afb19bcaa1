package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /** The registration name: same id, same short lowercase name; another id, another name. */
    @Test
    public void usernameIsDerivedFromTheIdAlone() {
        String name = StringCipher.encode("38400000-8cf0-11bd-b23e-10b96e40000d");
        assertEquals(name, StringCipher.encode("38400000-8cf0-11bd-b23e-10b96e40000d"));
        assertNotEquals(name, StringCipher.encode("38400000-8cf0-11bd-b23e-10b96e40000e"));
        assertTrue(name, name.matches("[0-9a-z]{1,13}"));
    }

    /** Placeholder advertising ids send registration to the stored device id. */
    @Test
    public void zeroAndUnknownIdsAreUnknown() {
        assertTrue(StringUtils.isUnknown("00000000-0000-0000-0000-000000000000"));
        assertTrue(StringUtils.isUnknown("Unknown"));
        assertFalse(StringUtils.isUnknown("38400000-8cf0-11bd-b23e-10b96e40000d"));
        assertFalse(StringUtils.isUnknown(""));
    }

    /** Session lengths read as h:m:s, message times (epoch millis) as a date. */
    @Test
    public void durationsAndTimesAreFormattedApart() {
        assertEquals("01:02:03", DurationFormatter.format(3723000L));
        long time = 1714567890000L;
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(time), DurationFormatter.format(time));
    }
}

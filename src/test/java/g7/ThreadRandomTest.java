/*
 * Checks, under Robolectric, that PlatformThreadLocalRandom.getImpl returns the calling thread's
 * own ThreadLocalRandom instance, compared by identity.
 */
package g7;

import static org.junit.Assert.assertSame;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadRandomTest {

    /** getImpl() hands the calling thread its own random. */
    @Test
    public void givesTheCallingThreadsRandom() {
        assertSame(ThreadLocalRandom.current(), new PlatformThreadLocalRandom().getImpl());
    }
}

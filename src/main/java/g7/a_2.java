package g7;

import d7.l_2;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class a_2 extends f7.a_2 {
    @Override
    public Random d() {
        // Each thread gets its own ThreadLocalRandom instance.
        ThreadLocalRandom threadLocalRandomCurrent = ThreadLocalRandom.current();
        l_2.d(threadLocalRandomCurrent, "current()");
        return threadLocalRandomCurrent;
    }

}

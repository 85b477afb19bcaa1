package f7;

import java.util.Random;

/**
 * A random source backed by a java.util.Random that the subclass supplies.
 */
public abstract class a_2 {
    /**
     * The Random to draw from.
     */
    public abstract Random d();
}

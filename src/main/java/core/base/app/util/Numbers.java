/*
 * Random integer helper; span must be positive, or nextInt throws IllegalArgumentException.
 */
package core.base.app.util;

import java.util.Random;

public class Numbers {
    private static final Random RANDOM = new Random();

    // base + r with r uniform in [0, span)
    public static int randomInRange(int span, int base) {
        return base + RANDOM.nextInt(span);
    }
}

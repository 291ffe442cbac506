package unnamed;

import java.util.Random;

public final class RandomUtil {
	private static final Random random = new Random();

	/** A random int from min to max, both included. */
	public static int range(int min, int max) {
		// >>> 1 makes the value non-negative, so the remainder stays in 0 to max - min.
		return min + (random.nextInt() >>> 1) % (max - min + 1);
	}
}

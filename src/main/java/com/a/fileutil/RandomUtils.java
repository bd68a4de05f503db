package com.a.fileutil;

import java.security.SecureRandom;

/**
 * RandomUtils — thread-local SecureRandom number generation utilities.
 *
 * <p><b>Key operations:</b></p>
 * <ul>
 *   <li>{@link #nextDouble()} — random double in [0.0, 1.0)</li>
 *   <li>{@link #nextInt(int)} — random int in [0, n)</li>
 *   <li>{@link #nextBytes(byte[])} — random bytes into a provided array</li>
 * </ul>
 *
 * <p>Each thread has its own {@link SecureRandom} instance, which draws 64 bytes
 * once when it is created.</p>
 *
 * @see java.security.SecureRandom
 */
public final class RandomUtils {

    private RandomUtils() {}

    // ── Thread-local singleton ─────────────────────────────────────────────

    /**
     * The per-thread {@link SecureRandom} instance.
     */
    private static final ThreadLocal<SecureRandom> RANDOM = new ThreadLocal<SecureRandom>() {
        protected SecureRandom createSecureRandom() {
            SecureRandom random = new SecureRandom();
            random.nextBytes(new byte[64]);
            return random;
        }

        @Override
        protected SecureRandom initialValue() {
            return createSecureRandom();
        }
    };

    // ── Public utilities ───────────────────────────────────────────────────

    /**
     * Returns a random double in [0.0, 1.0) from this thread's SecureRandom.
     */
    public static double nextDouble() {
        return RANDOM.get().nextDouble();
    }

    /**
     * Returns a random {@code int} in {@code [0, bound)} from this thread's SecureRandom.
     */
    public static int nextInt(int bound) {
        return RANDOM.get().nextInt(bound);
    }

    /**
     * Fills the given array with random bytes from this thread's SecureRandom.
     */
    public static void nextBytes(byte[] bytes) {
        RANDOM.get().nextBytes(bytes);
    }
}

package com.a.fileutil;

/**
 * Platform — OS detection and temporary-directory resolution.
 *
 * <p><b>Provides:</b></p>
 * <ul>
 *   <li>{@link #detectOs()} — OS type (Windows / Unix)</li>
 *   <li>{@link #TEMP_DIR} — temp directory path</li>
 * </ul>
 *
 * <p>The OS is derived at runtime from the {@code user.home} system property.</p>
 */
public final class Platform {

    private Platform() {}

    // ── Temp directory ─────────────────────────────────────────────────────

    /**
     * Directory for temporary files: {@code /tmp} on Unix, empty on Windows.
     */
    public static final String TEMP_DIR = detectOs() == OsType.UNIX ? "/tmp" : "";

    // ── OS detection ─────────────────────────────────────────────────────────

    /**
     * Operating System type.
     */
    public enum OsType {
        /**
         * Windows-based OS
         */
        WINDOWS,
        /**
         * UNIX based OS: Mac/Linux etc.
         */
        UNIX;

        /**
         * Returns the constant with the given name.
         */
        public static OsType fromString(String osType) {
            return Enum.valueOf(OsType.class, osType);
        }
    }

    /**
     * Detects whether the system is Windows or Unix based: a home directory
     * starting with '/' means Unix.
     */
    public static OsType detectOs() {
        if (System.getProperty("user.home").charAt(0) == '/') {
            return OsType.UNIX;
        }
        return OsType.WINDOWS;
    }
}

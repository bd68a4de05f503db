package com.app.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.a.fileutil.TextUtil;

/**
 * Static log entry points of the base packages. Lines go to a child of the program's
 * "com.zalrorel" logger, so they reach the log file and console that LogFactory sets up.
 */
public final class LogWriter {

    private static final Logger LOG = Logger.getLogger("com.zalrorel.LogWriter");

    private LogWriter() {
    }

    public static void log(Object... values) {
        LOG.info(TextUtil.toDisplayString(values));
    }

    public static void write(Object... values) {
        log(values);
    }

    public static void logValue(Object value) {
        log(value);
    }

    public static void error(Object... values) {
        logError(values);
    }

    public static void logError(Object... values) {
        LOG.severe(TextUtil.toDisplayString(values));
    }

    public static void logWarning(Object... values) {
        LOG.warning(TextUtil.toDisplayString(values));
    }

    /**
     * Collects the bytes written to it and logs each completed line; installed as System.out and
     * System.err, so it never writes back to them.
     */
    public static class LogStream extends OutputStream {

        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                flush();
            } else if (b != '\r') {
                line.write(b);
            }
        }

        @Override
        public synchronized void flush() {
            if (line.size() > 0) {
                LOG.log(Level.INFO, line.toString());
                line.reset();
            }
        }
    }
}

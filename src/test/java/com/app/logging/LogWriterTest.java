/*
 * Captures what LogWriter sends to the "com.zalrorel" logger by attaching a collecting handler,
 * then checks level and message for each call. log and logWarning join their arguments with single
 * spaces as INFO and WARNING, error logs SEVERE with the throwable's text, and a PrintStream over
 * LogStream logs a printed line as INFO without its line end.
 */
package com.app.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LogWriterTest {

    @Test
    void linesReachTheProgramLog() {
        List<String> lines = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Each record becomes "LEVEL message", in arrival order.
                lines.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Records are caught on this logger, so LogWriter's output has to reach it, either
        // directly or passed up from a child logger.
        Logger program = Logger.getLogger("com.zalrorel");
        program.addHandler(handler);
        try {
            LogWriter.log("Loading CRL's from ", "crl");
            LogWriter.logWarning("Cannot create folder", "x", "after", 3);
            LogWriter.error(new IllegalStateException("boom"));
            // Autoflush makes println flush at once, so the line is logged before the handler is
            // removed.
            PrintStream stream = new PrintStream(new LogWriter.LogStream(), true);
            stream.println("from stdout");
        } finally {
            // Removing the handler in finally keeps later tests from adding to this list.
            program.removeHandler(handler);
        }
        // The double space is the message's own trailing space plus the joining space.
        assertEquals("INFO Loading CRL's from  crl", lines.get(0));
        assertEquals("WARNING Cannot create folder x after 3", lines.get(1));
        // Only the start is compared, because the stack trace follows.
        assertTrue(lines.get(2).startsWith("SEVERE \nTHROWABLE:java.lang.IllegalStateException: boom"));
        assertEquals("INFO from stdout", lines.get(3));
    }
}

/*
 * Holds the one shared console logger, created when the class loads. It keeps the original
 * System.out for its own output, then sends System.out and System.err through LogWriter.LogStream
 * instances, so later prints from elsewhere go to that writer instead of straight to the console.
 */
package com.app.logging;

import com.a.fileutil.TextUtil;

import java.io.PrintStream;

public final class ConsoleLogger extends AbstractLogger {

    private static final ConsoleLogger INSTANCE = new ConsoleLogger();

    /**
     * The original system out
     */
    private final PrintStream out;

    private ConsoleLogger() {
        out = System.out;
        System.setOut(new PrintStream(new LogWriter.LogStream()));
        System.setErr(new PrintStream(new LogWriter.LogStream()));

    }

    public static LogTarget getInstance() {
        return INSTANCE;
    }

    @Override
    public void info(Object... objs) {
        out.println(TextUtil.toDisplayString(objs));
    }

    @Override
    public void warn(Object... objs) {
        super.warn(objs);
        // Character 7 is the ASCII bell, sounded after every warning is written.
        out.print((char) 7);
    }

}

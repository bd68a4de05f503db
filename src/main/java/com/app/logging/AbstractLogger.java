package com.app.logging;

/**
 * Hands warnings, errors and exceptions to the program's log through {@link LogWriter}.
 */
public abstract class AbstractLogger implements LogTarget {

    @Override
    public void info(Object... objs) {
        LogWriter.log(objs);
    }

    @Override
    public void warn(Object... objs) {
        LogWriter.logWarning(objs);
    }

    @Override
    public void error(Object... objs) {
        LogWriter.logError(objs);
    }

    @Override
    public void exception(Throwable t) {
        LogWriter.logError(t);
    }
}

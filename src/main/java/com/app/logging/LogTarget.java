package com.app.logging;

/**
 * A destination for log output.
 */
public interface LogTarget {

    void info(Object... objs);

    void warn(Object... objs);

    void error(Object... objs);

    void exception(Throwable t);
}

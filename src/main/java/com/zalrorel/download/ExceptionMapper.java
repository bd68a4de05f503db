package com.zalrorel.download;

/**
 * The caller throws whatever translate returns, so it must not return null.
 */
public interface ExceptionMapper<T extends Exception> {
    T translate(T ex);
}

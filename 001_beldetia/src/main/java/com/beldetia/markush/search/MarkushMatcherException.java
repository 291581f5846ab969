package com.beldetia.markush.search;

/**
 *
 * Exception for errors of a Markush matcher.
 *
 */
@SuppressWarnings("serial")
public final class MarkushMatcherException extends RuntimeException {

    /**
     * Package-private, so only code in this package creates it. It is unchecked and wraps the
     * underlying cause.
     */
    MarkushMatcherException(String message, Throwable cause) {
        super(message, cause);
    }
}

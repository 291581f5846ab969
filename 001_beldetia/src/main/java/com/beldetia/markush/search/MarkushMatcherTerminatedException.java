package com.beldetia.markush.search;

/**
 * Thrown by calls on a terminated MarkushMatcher.
 *
 */
@SuppressWarnings("serial")
public final class MarkushMatcherTerminatedException extends RuntimeException {

    /**
     * Package-private, so only code in this package throws it. It is unchecked.
     */
    MarkushMatcherTerminatedException(String message) {
        super(message);
    }
}

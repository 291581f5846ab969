/*
 * Lets transfer participants compare string context keys by plain equality.
 */
package com.beldetia.markush.datatransfer;

public interface ContextSupport {

    String getContextKey();

    default boolean acceptContextKey(String contextKey) {
        return getContextKey().equals(contextKey);
    }
}

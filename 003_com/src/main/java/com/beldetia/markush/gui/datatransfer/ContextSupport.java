/*
 * Lets a component report a context key and accept keys equal to it.
 */
package com.beldetia.markush.gui.datatransfer;

public interface ContextSupport {

    String getContextKey();

    default boolean acceptContextKey(String contextKey) {
        return getContextKey().equals(contextKey);
    }
}

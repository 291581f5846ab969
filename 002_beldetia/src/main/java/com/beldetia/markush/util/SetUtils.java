/*
 * Wraps Guava's ImmutableSet factories behind plain Set return types, so callers get unmodifiable
 * sets that keep insertion order and reject null elements.
 */
package com.beldetia.markush.util;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

public final class SetUtils {

    // Based on Guava's ImmutableSet class.
    // Does not allow null values.

    public static <T> Set<T> of() {
        return ImmutableSet.of();
    }

    public static <T> Set<T> of(T element) {
        return ImmutableSet.of(element);
    }

    @SafeVarargs
    public static <T> Set<T> of(T... elements) {
        // Duplicate elements are dropped, and only the first occurrence is kept.
        return ImmutableSet.copyOf(elements);
    }

    public static <T> Set<T> copyOf(Collection<T> collection) {
        return ImmutableSet.copyOf(collection);
    }

}

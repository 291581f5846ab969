/*
 * Static factories for unmodifiable lists, each delegating to Guava's ImmutableList; the returned
 * lists throw on any change, and copyOf takes a snapshot, so later changes to the source
 * collection do not show.
 */
package com.beldetia.markush.util;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public final class ListUtils {

    // Based on Guava's ImmutableList class.
    // Does not allow null values.

    public static <T> List<T> of() {
        return ImmutableList.of();
    }

    public static <T> List<T> of(T element) {
        return ImmutableList.of(element);
    }

    @SafeVarargs
    public static <T> List<T> of(T... elements) {
        return ImmutableList.copyOf(elements);
    }

    public static <T> List<T> copyOf(Collection<? extends T> collection) {
        return ImmutableList.copyOf(collection);
    }

}

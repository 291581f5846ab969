/*
 * Lets any ordered Iterable of non-null elements be streamed sequentially by wrapping its
 * iterator.
 */
package com.beldetia.markush.util;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface OrderedIterableWithStreamSupport<T> extends Iterable<T> {
    int CHARACTERISTICS = Spliterator.ORDERED | Spliterator.NONNULL;

    @Override
    default Spliterator<T> spliterator() {
        // The size is unknown because only an iterator is available, which limits parallel
        // splitting.
        return Spliterators.spliteratorUnknownSize(iterator(), CHARACTERISTICS);
    }

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }
}

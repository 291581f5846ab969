package com.beldetia.markush.util;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * An interface for collections supporting stream API but not necessarily implementing {@link java.util.Collection} interface.
 * @param <T> the type of elements
 */
public interface OrderedIterableWithStreamSupport<T> extends Iterable<T> {

    int CHARACTERISTICS = Spliterator.ORDERED | Spliterator.NONNULL;

    @Override
    Iterator<T> iterator();

    @Override
    default Spliterator<T> spliterator() {
        return Spliterators.spliteratorUnknownSize(iterator(), CHARACTERISTICS);
    }

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }
}

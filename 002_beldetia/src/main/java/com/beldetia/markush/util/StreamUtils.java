/*
 * Turns enumerations, optionals, supplier pairs and lists into streams. The Enumeration adapter
 * goes through iterate, which wraps a hasNext/next pair in an iterator of unknown size. The
 * indexed adapter pairs each list element with its position.
 */
package com.beldetia.markush.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class StreamUtils {

    private StreamUtils() {
    }

    public static <T> Stream<T> of(Enumeration<? extends T> enumeration) {
        // Elements are pulled from the enumeration only as the stream is consumed, and a stream
        // can be traversed once.
        return iterate(enumeration::hasMoreElements, enumeration::nextElement);
    }

    public static <T> Stream<T> of(Optional<T> optional) {
        return optional.map(Stream::of).orElseGet(Stream::empty);
    }

    /**
     * Lazy, sequential stream of the elements supplied by {@code next} while {@code hasNext} holds.
     */
    public static <T> Stream<T> iterate(BooleanSupplier hasNext, Supplier<? extends T> next) {
        Iterator<T> iterator = new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return hasNext.getAsBoolean();
            }

            @Override
            public T next() {
                // The spliterator asks hasNext before each call, so next runs only while hasNext
                // holds.
                return next.get();
            }
        };
        // ORDERED keeps the supplier's order; false makes the stream sequential.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
    }

    public static <T> Stream<Indexed<T>> indexed(List<T> list) {
        // Example: for the list [a, b] the stream gives (0, a) then (1, b); each value is read by
        // list.get.
        return IntStream.range(0, list.size()).mapToObj(i -> Indexed.of(i, list.get(i)));
    }

    /**
     * Immutable pair of a position and a value, created through of.
     */
    public static final class Indexed<T> {

        private final int index;
        private final T value;

        private Indexed(int index, T value) {
            this.index = index;
            this.value = value;
        }

        public static <T> Indexed<T> of(int index, T value) {
            return new Indexed<>(index, value);
        }

        public int getIndex() {
            return index;
        }

        public T getValue() {
            return value;
        }
    }

}

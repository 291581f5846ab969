/*
 * Holds an index permutation over the range starting at min as a read-only list of Integer,
 * storing only the span between the leading and trailing identity runs and returning each index
 * below firstDiff unchanged. The public constructor trims those runs, checks each remaining value
 * for range and uniqueness, and builds the inverse in the same pass. The inverse is made through
 * the private constructor, which links it back, so inverted().inverted() is this same object.
 */
package com.beldetia.markush.gui.util;

import com.beldetia.markush.util.ListUtils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public final class IndexBiMap extends AbstractList<Integer> implements RandomAccess {
    
    /*
     * Only the part of the mapping between the leading and trailing identity runs is stored in "underlying";
     * indices below firstDiff map to themselves.
     */

    private static final String TOO_SMALL_VALUE_MESSAGE = "IndexBiMap: received mapping contains too small value. Value=%s; min=%s";
    private static final String TOO_BIG_VALUE_MESSAGE = "IndexBiMap: received mapping contains too big value. Value=%s; max=%s";
    private static final String DUPLICATE_VALUE_MESSAGE = "IndexBiMap: received mapping contains duplicate values. Value=%s";

    private final List<Integer> underlying;
    private final IndexBiMap inverted;
    /**
     * First list index whose stored mapping differs from identity; it is zero when nothing
     * differs.
     */
    private final int firstDiff;

    public IndexBiMap(List<Integer> underlying) {
        this(0, underlying);
    }

    public IndexBiMap(int min, List<Integer> underlying) {
        final int max = min + underlying.size() - 1;
        // --- skip the identity prefix and suffix of the mapping
        int start = 0;
        // Example with min=0 and [0,1,3,2,4]: start stops at 2, end stops at 3, so underlying is
        // [3,2], firstDiff is 2 and size() is 4, leaving out the trailing identity entry 4.
        while (start < underlying.size() && underlying.get(start) == min + start) {
            ++start;
        }

        int end = underlying.size() - 1;
        while (end >= start && underlying.get(end) == min + end) {
            --end;
        }

        this.underlying = ListUtils.copyOf(underlying.subList(start, end + 1));
        if (this.underlying.size() == 0) {
            firstDiff = 0;
            // An all-identity mapping gives size() of zero and is its own inverse.
            inverted = this;
            return;
        }
        
        // --- initialize firstDiff and check validity of underlying
        firstDiff = min + start;
        // Null marks an inverse slot that no value has claimed yet, which is how repeated values
        // are found.
        List<Integer> invertedMap = new ArrayList<>(Collections.<Integer>nCopies(this.underlying.size(), null));
        for (int i = 0; i < this.underlying.size(); ++i) {
            final int mapped = this.underlying.get(i);
            if (mapped < min) {
                throw new IllegalArgumentException(String.format(TOO_SMALL_VALUE_MESSAGE, mapped, min));
            } else if (mapped > max) {
                throw new IllegalArgumentException(String.format(TOO_BIG_VALUE_MESSAGE, mapped, max));
            } else if (mapped >= firstDiff && mapped - firstDiff < invertedMap.size() && invertedMap.get(mapped - firstDiff) == null) {
                invertedMap.set(mapped - firstDiff, i + firstDiff);
            } else {
                throw new IllegalArgumentException(String.format(DUPLICATE_VALUE_MESSAGE, mapped));
            }
        }
        
        inverted = new IndexBiMap(invertedMap, firstDiff, this);
    }

    private IndexBiMap(List<Integer> underlying, int firstDiff, IndexBiMap inverted) {
        this.underlying = underlying;
        this.firstDiff = firstDiff;
        this.inverted = inverted;
    }

    public int firstDiff() {
        return firstDiff;
    }

    @Override
    public Integer get(int index) {
        // The offset by firstDiff turns a list index into a position in the trimmed storage.
        return index < firstDiff ? index : underlying.get(index - firstDiff);
    }

    @Override
    public int size() {
        return firstDiff + underlying.size();
    }

    public IndexBiMap inverted() {
        return inverted;
    }

}

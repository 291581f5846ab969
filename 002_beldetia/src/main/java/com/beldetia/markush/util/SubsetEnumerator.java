package com.beldetia.markush.util;

import java.util.ArrayList;
import java.util.List;

public final class SubsetEnumerator {

    private SubsetEnumerator() {
    }

    /**
     * @return all subsets of {@code elements} with at least {@code minSize} elements, each in the order of the
     * input, in a mutable list
     */
    public static <T> List<List<T>> enumerateSubsets(List<T> elements, int minSize) {
        List<List<T>> result = new ArrayList<>();
        int n = elements.size();
        for (long mask = 1; mask < (1L << n); mask++) {
            if (Long.bitCount(mask) >= minSize) {
                List<T> subset = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    if ((mask & (1L << i)) != 0) {
                        subset.add(elements.get(i));
                    }
                }
                result.add(subset);
            }
        }
        return result;
    }
}

/*
 * Value key that pairs an R group id with the atom index path after its first entry; equals,
 * hashCode and toString use just these two fields.
 */
package com.beldetia.markush.search;

import java.util.Arrays;

class RgroupInContext {
    private final int rgroupId;
    private final int[] contextPath;

    RgroupInContext(int rgroupId, int[] origAtomIndices) {
        this.rgroupId = rgroupId;
        // Drops the first index, so {7, 3, 5} keeps {3, 5}; an empty array gives length -1 and
        // throws NegativeArraySizeException.
        contextPath = new int[origAtomIndices.length - 1];
        System.arraycopy(origAtomIndices, 1, contextPath, 0, contextPath.length);
    }

    public int getRgroupId() {
        return rgroupId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        RgroupInContext other = (RgroupInContext)obj;
        return rgroupId == other.rgroupId && Arrays.equals(contextPath, other.contextPath);
    }

    @Override
    public int hashCode() {
        return rgroupId * 31 + Arrays.hashCode(contextPath);
    }

    @Override
    public String toString() {
        return "R" + rgroupId + " @ " + Arrays.toString(contextPath);
    }
}

/*
 * Keys an R-group by its id together with a path of atom indices, so the same id reached through
 * different paths counts as a separate key; equals and hashCode both compare the id and the path
 * contents.
 */
package com.beldetia.markush.search;

import java.util.Arrays;

/**
 * Represents an R-group together with its context in the matching Markush
 * structure.
 */
class RgroupInContext {

	private final int rgroupId;
	private final int[] contextPath;

	public RgroupInContext(int rgroupId, int[] origAtomIndices) {
		this.rgroupId = rgroupId;
		// Drops the first index: [5, 2, 7] gives path [2, 7]; an empty array throws
		// NegativeArraySizeException.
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
		} else if (obj == null || getClass() != obj.getClass()) {
			return false;
		} else {
			RgroupInContext other = (RgroupInContext) obj;
			return rgroupId == other.rgroupId
					&& Arrays.equals(contextPath, other.contextPath);
		}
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

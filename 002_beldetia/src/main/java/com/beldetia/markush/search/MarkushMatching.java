package com.beldetia.markush.search;

import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import com.google.common.annotations.Beta;

/**
 * A MarkushMatching is a match found in a Markush Search between two molecules:
 * a <b>matching structure</b> and a <b>compound to search</b>.
 */
@Beta
public final class MarkushMatching {

	/**
	 * Gets the type of this matching.
	 */
	public MarkushMatchingType getMatchingType() {
		return matchingType;
	}

	private final MarkushMatchingType matchingType;

	/**
	 * Gets the matching Markush structure.
	 */
	public Molecule getMatchingStructure() {
		return matchingStructure;
	}

	private final Molecule matchingStructure;

	/**
	 * Gets the part of the matching in the compound to search.
	 */
	public SearchHit getHitInCompound() {
		return hitInCompound;
	}

	private final SearchHit hitInCompound;

	/**
	 * Gets the part of the matching in the matching structure.
	 */
	public SearchHit getHitInMarkush() {
		return hitInMarkush;
	}

	private final SearchHit hitInMarkush;

	private final SearchHit combinedHit;

	/**
	 * Stores the type, structure and compound hit as given; only the Markush-side hit is computed
	 * here.
	 */
	public MarkushMatching(MarkushMatchingType matchingType, Molecule matchingStructure, SearchHit hitInCompound) {
		combinedHit = null;

		this.matchingType = matchingType;
		this.matchingStructure = matchingStructure;
		this.hitInCompound = hitInCompound;

		// Derived from the matching structure alone; the compound hit plays no part in it.
		hitInMarkush = MarkushMatcherUtils.calculateHitInMarkush(matchingStructure);
	}


	public SearchHit getCombinedHit() {
		if (combinedHit == null) {
			throw new UnsupportedOperationException("This mapping is not supported yet");
		} else {
			return combinedHit;
		}
	}
}

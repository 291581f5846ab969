package com.beldetia.markush.search;

/**
 * Describes how the match was found between the matching markush and the
 * molecule that we are searching for.
 */
public enum MarkushMatchingType {

	/**
	 * Every match carries exactly one of these three kinds.
	 */
	FULL, SUBSTRUCTURE, PARTIAL;

}

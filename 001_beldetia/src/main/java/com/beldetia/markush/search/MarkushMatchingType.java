package com.beldetia.markush.search;

/**
 * Determines the level of matching for {@link MarkushMatcher}.
 */
public enum MarkushMatchingType {

    /**
     * R-groups of the query Markush are matched with many-many-to-one checking if the substituents
     * are in an idempotent relationship (i.e. if one substituent is a substructure of another).
     */
    FULL,

    /**
     * R-groups of the query Markush are matched with many-many-to-many matching.
     */
    FULL_FRAGMENT,

    /**
     * Atom or bond blocks of the query Markush are matched with others.
     * Only substituents that are in an idempotent relationship (i.e. if one substituent is a substructure of another) are considered.
     */
    SUBSTRUCTURE,

    /**
     * Atom or bond blocks of the query Markush are matched with others.
     * Only substituents that are in an idempotent relationship (i.e. if one substituent is a substructure of another) are considered.
     * Substituents connected with multiple bonds are ignored in the matching process.
     */
    PARTIAL,

}

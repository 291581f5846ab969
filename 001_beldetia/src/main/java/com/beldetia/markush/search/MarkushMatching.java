package com.beldetia.markush.search;

import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * Represents one specific matching of a Markush structure and a compound.
 * The matching consists of an aligned Markush fragment called the {@link #getMatchingStructure() matching structure} and
 * a substructure search hit of the matching structure on the compound.
 */
public final class MarkushMatching {

    /**
     * The matching strategy with which this matching was discovered
     */
    private final MarkushMatchingType matchingType;

    /**
     * The matching structure between the Markush structure and the compound.
     */
    private final Molecule matchingStructure;

    /**
     * The search hit of the matching structure on the compound.
     */
    private final SearchHit hitInCompound;

    /**
     * The search hit of the matching structure on the Markush structure.
     */
    private final SearchHit hitInMarkush;

    /**
     * The matching structure is stored by reference, not copied.
     */
    MarkushMatching(MarkushMatchingType matchingType, Molecule matchingStructure, SearchHit hitInCompound) {
        this.matchingType = matchingType;
        this.matchingStructure = matchingStructure;
        this.hitInCompound = hitInCompound;
        // Derived once, from the index chains on the structure's atoms, so later changes to those
        // properties are not reflected in the hit.
        this.hitInMarkush = MarkushMatcherUtils.calculateHitInMarkush(matchingStructure);
    }

    /**
     * @return the matching strategy with which this matching was discovered
     */
    public MarkushMatchingType getMatchingType() {
        return matchingType;
    }

    /**
     * @return the matching structure, which is the common component between the query Markush structure and this target compound
     */
    public Molecule getMatchingStructure() {
        return matchingStructure;
    }

    /**
     * @return the substructure search hit of this matching structure on the target compound
     */
    public SearchHit getHitInCompound() {
        return hitInCompound;
    }

    /**
     * @return the substructure search hit of this matching structure on the query Markush structure
     */
    public SearchHit getHitInMarkush() {
        return hitInMarkush;
    }

    /**
     * Not supported yet.
     * @throws UnsupportedOperationException always
     */
    public SearchHit getCombinedHit() {
        // Always throws; callers must use the two separate hits instead.
        throw new UnsupportedOperationException("This mapping is not supported yet");
    }

}

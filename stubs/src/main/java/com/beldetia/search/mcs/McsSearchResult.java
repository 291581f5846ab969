// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.mcs;

/** Atom and bond maps both ways, -1 = unmapped. */
public class McsSearchResult {
    private final int[] atomMap, atomRev, bondMap, bondRev;
    private final int atomCount, bondCount;
    private final double similarity;

    McsSearchResult(int[] atomMap, int[] atomRev, int[] bondMap, int[] bondRev, double similarity) {
        this.atomMap = atomMap;
        this.atomRev = atomRev;
        this.bondMap = bondMap;
        this.bondRev = bondRev;
        this.atomCount = (int) java.util.Arrays.stream(atomMap).filter(i -> i >= 0).count();
        this.bondCount = (int) java.util.Arrays.stream(bondMap).filter(i -> i >= 0).count();
        this.similarity = similarity;
    }

    public int getAtomCount() { return atomCount; }
    public int getBondCount() { return bondCount; }
    public int[] getAtomMapping() { return atomMap; }
    public int[] getAtomReverseMapping() { return atomRev; }
    public int[] getBondMapping() { return bondMap; }
    public int[] getBondReverseMapping() { return bondRev; }
    /** Tanimoto of atoms plus bonds: common / (size1 + size2 - common). */
    public double getSimilarity() { return similarity; }
}

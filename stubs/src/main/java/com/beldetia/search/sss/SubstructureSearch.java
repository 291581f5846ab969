// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.sss;

import java.util.*;
import beldetia.struc.Molecule;

/** Substructure search; hits map query atom index to target atom index. */
public class SubstructureSearch {
    private final SssSearchOptions options;
    private MatchEngine.Graph query, target;
    private List<int[]> hits = new ArrayList<>();
    private int limit, next;

    public SubstructureSearch(SssSearchOptions options) { this.options = options; }

    /** Same structure: every atom and bond of each matched exactly by the other. */
    public static boolean areDuplicates(Molecule mol1, Molecule mol2) {
        MatchEngine.Graph g1 = new MatchEngine.Graph(mol1), g2 = new MatchEngine.Graph(mol2);
        if (g1.n != g2.n || g1.bonds.size() != g2.bonds.size()) {
            return false;
        }
        return g1.n == 0 || !new SssSearchOptions().engine(MatchEngine.DUPLICATE).search(g1, g2, 1).isEmpty();
    }

    public void setQuery(Molecule query) { this.query = new MatchEngine.Graph(query); reset(); }
    public void setTarget(Molecule target) { this.target = new MatchEngine.Graph(target); reset(); }
    public void setMolecules(Molecule query, Molecule target) { setQuery(query); setTarget(target); }

    private void reset() {
        hits = new ArrayList<>();
        limit = 0;
        next = 0;
    }

    public List<int[]> findAllHits() {
        return options.engine(MatchEngine.SUBSTRUCTURE).search(query, target, Integer.MAX_VALUE);
    }

    public boolean hasNextHit() {
        if (next >= hits.size() && hits.size() == limit) {
            limit = Math.max(1, 2 * limit);
            hits = options.engine(MatchEngine.SUBSTRUCTURE).search(query, target, limit);
        }
        return next < hits.size();
    }

    public int[] nextHit() { return hasNextHit() ? hits.get(next++) : null; }
}

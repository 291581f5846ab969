// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util;

import java.util.*;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/** Breadth-first search over bonds, never entering excluded atoms; run(atom) marks the reached atoms. */
public class MolBreadthFirstSearch {
    private final Set<MolAtom> excluded = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<MolAtom> reached = Collections.newSetFromMap(new IdentityHashMap<>());

    public MolBreadthFirstSearch(MoleculeGraph graph) { }

    public void exclude(MolAtom atom) { excluded.add(atom); }

    public void run(MolAtom start) { run(start, null); }

    /** Whether target is reachable from start. */
    public boolean run(MolAtom start, MolAtom target) {
        reached.clear();
        reached.add(start);
        Deque<MolAtom> queue = new ArrayDeque<>(List.of(start));
        while (!queue.isEmpty()) {
            MolAtom a = queue.poll();
            if (a == target) {
                return true;
            }
            for (MolAtom nb : a.ligands()) {
                if (!excluded.contains(nb) && reached.add(nb)) {
                    queue.add(nb);
                }
            }
        }
        return false;
    }

    public boolean isReached(MolAtom atom) { return reached.contains(atom); }
}

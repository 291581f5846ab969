// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util;

import java.util.*;

/** Reachability over an adjacency table (getCtab), never entering excluded atoms. */
public class BreadthFirstSearch {
    private final int[][] ctab;
    private final boolean[] excluded;

    public BreadthFirstSearch(int[][] ctab) {
        this.ctab = ctab;
        excluded = new boolean[ctab.length];
    }

    public void exclude(int atom) { excluded[atom] = true; }

    /** Whether to is reachable from from. */
    public boolean run(int from, int to) {
        boolean[] seen = new boolean[ctab.length];
        Deque<Integer> queue = new ArrayDeque<>(List.of(from));
        seen[from] = true;
        while (!queue.isEmpty()) {
            int a = queue.poll();
            if (a == to) {
                return true;
            }
            for (int nb : ctab[a]) {
                if (!seen[nb] && !excluded[nb]) {
                    seen[nb] = true;
                    queue.add(nb);
                }
            }
        }
        return false;
    }
}

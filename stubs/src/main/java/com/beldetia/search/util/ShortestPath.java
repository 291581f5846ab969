// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util;

import java.util.*;
import beldetia.struc.Molecule;

/** Topological distances (bond counts) by breadth-first search, cached per source atom. */
public class ShortestPath {
    private final int[][] ctab;
    private final Map<Integer, int[]> distances = new HashMap<>();

    public ShortestPath(int[][] ctab) { this.ctab = ctab; }
    public ShortestPath(Molecule mol) { this(mol.getCtab()); }

    /** Empty when the atoms are not connected. */
    public OptionalInt getDistance(int from, int to) {
        int d = distances.computeIfAbsent(from, this::bfs)[to];
        return d < 0 ? OptionalInt.empty() : OptionalInt.of(d);
    }

    private int[] bfs(int from) {
        int[] dist = new int[ctab.length];
        Arrays.fill(dist, -1);
        dist[from] = 0;
        Deque<Integer> queue = new ArrayDeque<>(List.of(from));
        while (!queue.isEmpty()) {
            int a = queue.poll();
            for (int nb : ctab[a]) {
                if (dist[nb] < 0) {
                    dist[nb] = dist[a] + 1;
                    queue.add(nb);
                }
            }
        }
        return dist;
    }
}

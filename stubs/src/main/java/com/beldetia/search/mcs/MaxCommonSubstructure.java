// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.mcs;

import java.util.*;
import beldetia.struc.Molecule;
import com.beldetia.search.sss.MatchEngine;
import com.beldetia.search.sss.MatchEngine.Graph;

/**
 * Maximum common (induced) substructure by backtracking growth from each atom pair, largest atom
 * count first, then bond count. Connected mode gives one common piece; otherwise pieces of two or
 * more atoms are added one after the other. KEEP_RINGS drops ring bonds whose ring is not wholly common. Each search
 * stops at a time limit and returns the best found so far.
 */
public class MaxCommonSubstructure {
    private static final long TIME_LIMIT_NANOS = 2_000_000_000L;
    private static final int MAX_RESULTS = 20;

    private final McsSearchOptions options;
    private Molecule query, target;
    private List<McsSearchResult> results;
    private int next;

    private MaxCommonSubstructure(McsSearchOptions options) { this.options = options; }

    public static MaxCommonSubstructure newInstance(McsSearchOptions options) { return new MaxCommonSubstructure(options); }
    public void setQuery(Molecule query) { this.query = query; results = null; }
    public void setTarget(Molecule target) { this.target = target; results = null; }
    public void setMolecules(Molecule query, Molecule target) { setQuery(query); setTarget(target); }
    public void setSearchMode(SearchMode mode) { }

    public McsSearchResult find() { return new Run().results(1).get(0); }

    /** Results one by one, largest first (several distinct common substructures in connected mode). */
    public boolean hasNextResult() {
        if (results == null) {
            results = new Run().results(options.connected ? MAX_RESULTS : 1);
            results.removeIf(r -> r.getAtomCount() == 0);
            next = 0;
        }
        return next < results.size();
    }

    public McsSearchResult nextResult() { return hasNextResult() ? results.get(next++) : null; }

    /** Upper bound of the common bond count. */
    public int calculateUpperBound() { return new Run().bounds()[1]; }

    public double calculateSimilarityUpperBound() {
        Run r = new Run();
        int[] b = r.bounds();
        return r.similarity(b[0], b[1]);
    }

    private final class Run {
        final Graph q = new Graph(query), t = new Graph(target);
        final MatchEngine e = new MatchEngine();
        final boolean[][] am;
        final long deadline = System.nanoTime() + TIME_LIMIT_NANOS;
        boolean timedOut;
        long steps;
        // search state
        int[] map, rev;
        boolean[] excluded, blockedQ, blockedT;
        int size, bonds;
        final List<int[]> best = new ArrayList<>();
        final List<Integer> bestScore = new ArrayList<>();
        int k;

        Run() {
            e.symmetric = true;
            e.exactAtoms = options.exactQueryAtom;
            e.exactBonds = options.exactQueryBond;
            e.charge = options.charge;
            e.isotope = options.isotope;
            e.radical = options.radical;
            e.atomType = options.atomType;
            e.orderSensitive = options.orderSensitive;
            e.ringBondsMatch = true;
            e.custom = options.custom == null ? null : options.custom.apply(query, target);
            am = new boolean[q.n][t.n];
            for (int i = 0; i < q.n; i++) {
                for (int j = 0; j < t.n; j++) {
                    am[i][j] = e.atomsMatch(q, i, t, j);
                }
            }
        }

        double similarity(int atoms, int bondCount) {
            double union = q.n + q.bonds.size() + t.n + t.bonds.size() - atoms - bondCount;
            return union <= 0 ? 1.0 : (atoms + bondCount) / union;
        }

        /** Upper bounds of common atoms and bonds from label counts. */
        int[] bounds() {
            Map<String, Integer> qa = new HashMap<>(), ta = new HashMap<>(), qb = new HashMap<>(), tb = new HashMap<>();
            boolean generic = e.custom != null || !e.atomType
                    || (!e.exactAtoms && (hasQueryAtoms(q) || hasQueryAtoms(t)));
            count(q, qa, qb, generic);
            count(t, ta, tb, generic);
            return new int[] {common(qa, ta), common(qb, tb)};
        }

        private boolean hasQueryAtoms(Graph g) {
            return g.atoms.stream().anyMatch(a -> a.getAtno() > 118 || a.getAtno() < 1);
        }

        private void count(Graph g, Map<String, Integer> atoms, Map<String, Integer> bondLabels, boolean generic) {
            for (int i = 0; i < g.n; i++) {
                atoms.merge(generic ? "" : String.valueOf(g.atoms.get(i).getAtno()), 1, Integer::sum);
            }
            for (int b = 0; b < g.bonds.size(); b++) {
                int a1 = g.atoms.get(g.bondA[b]).getAtno(), a2 = g.atoms.get(g.bondB[b]).getAtno();
                int type = g.bonds.get(b).getType();
                boolean plainType = e.custom == null && e.orderSensitive && (e.exactBonds || type >= 1 && type <= 4);
                String label = (plainType ? type : 0) + (generic ? "" : ":" + Math.min(a1, a2) + ":" + Math.max(a1, a2));
                bondLabels.merge(label, 1, Integer::sum);
            }
        }

        private int common(Map<String, Integer> m1, Map<String, Integer> m2) {
            boolean wild = m1.keySet().stream().anyMatch(s -> s.startsWith("0")) || m2.keySet().stream().anyMatch(s -> s.startsWith("0"));
            if (wild) {
                return Math.min(m1.values().stream().mapToInt(i -> i).sum(), m2.values().stream().mapToInt(i -> i).sum());
            }
            return m1.entrySet().stream().mapToInt(en -> Math.min(en.getValue(), m2.getOrDefault(en.getKey(), 0))).sum();
        }

        List<McsSearchResult> results(int maxResults) {
            k = maxResults;
            map = new int[q.n];
            rev = new int[t.n];
            Arrays.fill(map, -1);
            Arrays.fill(rev, -1);
            excluded = new boolean[q.n];
            blockedQ = new boolean[q.n];
            blockedT = new boolean[t.n];
            List<int[]> maps = new ArrayList<>();
            if (options.connected) {
                connected();
                maps.addAll(best);
            } else {
                int[] total = new int[q.n];
                Arrays.fill(total, -1);
                while (true) {
                    best.clear();
                    bestScore.clear();
                    connected();
                    if (best.isEmpty() || Arrays.stream(best.get(0)).filter(x -> x >= 0).count() < 2) {
                        break;
                    }
                    int[] piece = best.get(0);
                    for (int i = 0; i < q.n; i++) {
                        if (piece[i] >= 0) {
                            total[i] = piece[i];
                            blockedQ[i] = true;
                            blockedT[piece[i]] = true;
                        }
                    }
                }
                maps.add(total);
            }
            List<McsSearchResult> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int[] m : maps) {
                McsSearchResult r = toResult(m);
                if (seen.add(Arrays.toString(r.getAtomMapping()))) {
                    out.add(r);
                }
            }
            out.sort(Comparator.comparingInt((McsSearchResult r) -> -r.getAtomCount()).thenComparingInt(r -> -r.getBondCount()));
            if (out.isEmpty()) {
                out.add(toResult(map.clone()));
            }
            return out;
        }

        /** Connected common pieces among atoms not blocked; keeps the k best in best. */
        void connected() {
            Arrays.fill(excluded, false);
            Integer[] starts = new Integer[q.n];
            for (int i = 0; i < q.n; i++) {
                starts[i] = i;
            }
            Arrays.sort(starts, Comparator.comparingInt(i -> -q.nbr[i].length));
            for (int qs : starts) {
                if (timedOut || blockedQ[qs]) {
                    continue;
                }
                int remaining = 0;
                for (int i = 0; i < q.n; i++) {
                    remaining += excluded[i] || blockedQ[i] ? 0 : 1;
                }
                if (remaining < threshold()) {
                    break;
                }
                for (int ts = 0; ts < t.n && !timedOut; ts++) {
                    if (am[qs][ts] && !blockedT[ts]) {
                        assign(qs, ts);
                        grow();
                        unassign(qs, ts);
                    }
                }
                excluded[qs] = true;
            }
        }

        private int threshold() {
            return best.size() < k ? 1 : bestScore.get(k - 1) / 10000;
        }

        private void assign(int qa, int ta) {
            map[qa] = ta;
            rev[ta] = qa;
            size++;
            for (int nb : q.nbr[qa]) {
                bonds += map[nb] >= 0 && nb != qa ? 1 : 0;
            }
        }

        private void unassign(int qa, int ta) {
            for (int nb : q.nbr[qa]) {
                bonds -= map[nb] >= 0 && nb != qa ? 1 : 0;
            }
            map[qa] = -1;
            rev[ta] = -1;
            size--;
        }

        private boolean free(int qa) {
            return map[qa] < 0 && !excluded[qa] && !blockedQ[qa];
        }

        void grow() {
            if ((++steps & 255) == 0 && System.nanoTime() > deadline) {
                timedOut = true;
            }
            if (timedOut) {
                return;
            }
            int next = -1;
            for (int i = 0; i < q.n && next < 0; i++) {
                if (map[i] >= 0) {
                    for (int nb : q.nbr[i]) {
                        if (free(nb)) {
                            next = nb;
                            break;
                        }
                    }
                }
            }
            if (next < 0) {
                record();
                return;
            }
            int bound = size + Math.min(reachable(q, true), reachable(t, false)), th = threshold();
            if (bound < th || k == 1 && best.size() >= k && bound == th) {
                return;
            }
            Set<Integer> tried = new HashSet<>();
            for (int qn : q.nbr[next]) {
                if (map[qn] < 0) {
                    continue;
                }
                for (int ta : t.nbr[map[qn]]) {
                    if (rev[ta] < 0 && !blockedT[ta] && am[next][ta] && tried.add(ta) && consistent(next, ta)) {
                        assign(next, ta);
                        grow();
                        unassign(next, ta);
                    }
                }
            }
            excluded[next] = true;
            grow();
            excluded[next] = false;
        }

        /** Induced: bonds to mapped atoms exist on both sides or on neither, and match. */
        private boolean consistent(int qa, int ta) {
            int mappedNbrs = 0;
            for (int c = 0; c < q.nbr[qa].length; c++) {
                int m = map[q.nbr[qa][c]];
                if (m >= 0) {
                    int tb = t.bondBetween(ta, m);
                    if (tb < 0 || !e.bondsMatch(q, q.nbrBond[qa][c], t, tb)) {
                        return false;
                    }
                    mappedNbrs++;
                }
            }
            int usedNbrs = 0;
            for (int tn : t.nbr[ta]) {
                usedNbrs += rev[tn] >= 0 ? 1 : 0;
            }
            return usedNbrs == mappedNbrs;
        }

        /** Mapped atoms plus free atoms reachable from them. */
        private int reachable(Graph g, boolean isQuery) {
            int[] own = isQuery ? map : rev;
            boolean[] seen = new boolean[g.n];
            Deque<Integer> queue = new ArrayDeque<>();
            for (int i = 0; i < g.n; i++) {
                if (own[i] >= 0) {
                    seen[i] = true;
                    queue.add(i);
                }
            }
            int count = 0;
            while (!queue.isEmpty()) {
                for (int nb : g.nbr[queue.poll()]) {
                    boolean open = isQuery ? free(nb) : rev[nb] < 0 && !blockedT[nb];
                    if (!seen[nb] && open) {
                        seen[nb] = true;
                        count++;
                        queue.add(nb);
                    }
                }
            }
            return count;
        }

        private void record() {
            int[] m = map.clone();
            int score = size * 10000 + bonds;
            if (options.ringHandling == RingHandlingMode.KEEP_RINGS) {
                m = keepRings(m);
                score = (int) Arrays.stream(m).filter(x -> x >= 0).count() * 10000 + ringSafeBonds(m).size();
            }
            if (best.size() >= k && score <= bestScore.get(k - 1)) {
                return;
            }
            for (int i = 0; i < best.size(); i++) {
                if (Arrays.equals(best.get(i), m)) {
                    return;
                }
            }
            int pos = 0;
            while (pos < best.size() && bestScore.get(pos) >= score) {
                pos++;
            }
            best.add(pos, m);
            bestScore.add(pos, score);
            if (best.size() > k) {
                best.remove(k);
                bestScore.remove(k);
            }
        }

        /** Query bonds whose ends are mapped onto a matching target bond, as query bond -> target bond. */
        Map<Integer, Integer> mappedBonds(int[] m) {
            Map<Integer, Integer> result = new LinkedHashMap<>();
            for (int b = 0; b < q.bonds.size(); b++) {
                int a1 = m[q.bondA[b]], a2 = m[q.bondB[b]];
                if (a1 >= 0 && a2 >= 0) {
                    int tb = t.bondBetween(a1, a2);
                    if (tb >= 0 && e.bondsMatch(q, b, t, tb)) {
                        result.put(b, tb);
                    }
                }
            }
            return result;
        }

        /** Drops ring bonds not in a common ring, then (connected mode) keeps the largest piece. */
        private Set<Integer> ringSafeBonds(int[] m) {
            Set<Integer> kept = new HashSet<>(mappedBonds(m).keySet());
            boolean changed = true;
            while (changed) {
                boolean[] subRing = subgraphRingBonds(m, kept);
                changed = kept.removeIf(b -> q.ringBonds()[b] && !subRing[b]);
            }
            return kept;
        }

        private int[] keepRings(int[] m) {
            Set<Integer> kept = ringSafeBonds(m);
            if (options.connected) {
                int[] comp = new int[q.n];
                Arrays.fill(comp, -1);
                int bestComp = -1, bestSize = 0;
                for (int s = 0; s < q.n; s++) {
                    if (m[s] < 0 || comp[s] >= 0) {
                        continue;
                    }
                    int sz = 0;
                    Deque<Integer> queue = new ArrayDeque<>(List.of(s));
                    comp[s] = s;
                    while (!queue.isEmpty()) {
                        int a = queue.poll();
                        sz++;
                        for (int c = 0; c < q.nbr[a].length; c++) {
                            int nb = q.nbr[a][c];
                            if (comp[nb] < 0 && m[nb] >= 0 && kept.contains(q.nbrBond[a][c])) {
                                comp[nb] = s;
                                queue.add(nb);
                            }
                        }
                    }
                    if (sz > bestSize) {
                        bestSize = sz;
                        bestComp = s;
                    }
                }
                for (int i = 0; i < q.n; i++) {
                    if (comp[i] != bestComp) {
                        m[i] = -1;
                    }
                }
            }
            return m;
        }

        /** Ring bonds of the query subgraph made of mapped atoms and the given bonds. */
        private boolean[] subgraphRingBonds(int[] m, Set<Integer> bondSet) {
            boolean[] ring = new boolean[q.bonds.size()];
            for (int b : bondSet) {
                // b is a ring bond if its ends stay connected without it
                int from = q.bondA[b], to = q.bondB[b];
                boolean[] seen = new boolean[q.n];
                Deque<Integer> stack = new ArrayDeque<>(List.of(from));
                seen[from] = true;
                while (!stack.isEmpty() && !seen[to]) {
                    int a = stack.pop();
                    for (int c = 0; c < q.nbr[a].length; c++) {
                        int nb = q.nbr[a][c], nbBond = q.nbrBond[a][c];
                        if (nbBond != b && !seen[nb] && bondSet.contains(nbBond)) {
                            seen[nb] = true;
                            stack.push(nb);
                        }
                    }
                }
                ring[b] = seen[to];
            }
            return ring;
        }

        McsSearchResult toResult(int[] m) {
            int[] atomRev = new int[t.n];
            Arrays.fill(atomRev, -1);
            for (int i = 0; i < q.n; i++) {
                if (m[i] >= 0) {
                    atomRev[m[i]] = i;
                }
            }
            Set<Integer> allowed = options.ringHandling == RingHandlingMode.KEEP_RINGS ? ringSafeBonds(m) : null;
            int[] bondMap = new int[q.bonds.size()], bondRev = new int[t.bonds.size()];
            Arrays.fill(bondMap, -1);
            Arrays.fill(bondRev, -1);
            int atoms = 0, bondCount = 0;
            for (Map.Entry<Integer, Integer> en : mappedBonds(m).entrySet()) {
                if (allowed == null || allowed.contains(en.getKey())) {
                    bondMap[en.getKey()] = en.getValue();
                    bondRev[en.getValue()] = en.getKey();
                    bondCount++;
                }
            }
            for (int x : m) {
                atoms += x >= 0 ? 1 : 0;
            }
            return new McsSearchResult(m, atomRev, bondMap, bondRev, similarity(atoms, bondCount));
        }

    }
}

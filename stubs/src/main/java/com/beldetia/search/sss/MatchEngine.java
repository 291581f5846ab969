// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.sss;

import java.util.*;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.MolComparator;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import com.beldetia.search.CustomMatcher;

/**
 * Atom/bond comparison rules and a backtracking substructure matcher over the stand-in's graph
 * model, shared by the searches and the MCS. Hits map query atom index to target atom index; -1 is
 * a query hydrogen matched by an implicit hydrogen of the target.
 */
public final class MatchEngine {
    public static final int SUBSTRUCTURE = 2, FULL = 3, FULL_FRAGMENT = 4, DUPLICATE = 5;

    public int searchType = SUBSTRUCTURE;
    public boolean exactAtoms, exactBonds, charge = true, isotope = true, radical = true, atomType = true,
            orderSensitive = true;
    /** Isotopes compared both ways (MCS); otherwise an unset query isotope matches any. */
    public boolean symmetric;
    public boolean undefinedRAtomAny, homology, ringBondsMatch;
    public CustomMatcher custom;
    public List<MolComparator> comparators = List.of();
    public long deadline = Long.MAX_VALUE;
    /** Group hits of the last search (per hit, per query atom), only when homology atoms matched groups. */
    public List<int[][]> groups;

    /** Thrown when the deadline passes or the thread is interrupted. */
    public static final class Timeout extends RuntimeException {
        Timeout() { super("Search time limit exceeded", null, false, false); }
    }

    private static final int[] HALOGENS = {9, 17, 35, 53, 85, 117};

    /** A molecule (or graph union) with indexed atoms, bonds and neighbour tables. */
    public static final class Graph {
        public final Molecule mol;
        public final List<MolAtom> atoms;
        public final List<MolBond> bonds;
        public final int n;
        public final int[][] nbr, nbrBond;
        public final int[] bondA, bondB;
        final BitSet[] elements;
        private boolean[] ring;

        public Graph(Molecule mol) {
            this.mol = mol;
            atoms = new ArrayList<>(mol.atoms());
            bonds = new ArrayList<>(mol.bonds());
            n = atoms.size();
            Map<MolAtom, Integer> index = new IdentityHashMap<>();
            for (int i = 0; i < n; i++) {
                index.put(atoms.get(i), i);
            }
            bondA = new int[bonds.size()];
            bondB = new int[bonds.size()];
            int[] deg = new int[n];
            for (int b = 0; b < bonds.size(); b++) {
                bondA[b] = index.get(bonds.get(b).getAtom1());
                bondB[b] = index.get(bonds.get(b).getAtom2());
                deg[bondA[b]]++;
                deg[bondB[b]]++;
            }
            nbr = new int[n][];
            nbrBond = new int[n][];
            for (int i = 0; i < n; i++) {
                nbr[i] = new int[deg[i]];
                nbrBond[i] = new int[deg[i]];
                deg[i] = 0;
            }
            for (int b = 0; b < bonds.size(); b++) {
                int a1 = bondA[b], a2 = bondB[b];
                nbr[a1][deg[a1]] = a2;
                nbrBond[a1][deg[a1]++] = b;
                nbr[a2][deg[a2]] = a1;
                nbrBond[a2][deg[a2]++] = b;
            }
            elements = new BitSet[n];
            for (int i = 0; i < n; i++) {
                elements[i] = elementSet(atoms.get(i));
            }
        }

        /** Bond index between atoms a and b, -1 if none. */
        public int bondBetween(int a, int b) {
            for (int k = 0; k < nbr[a].length; k++) {
                if (nbr[a][k] == b) {
                    return nbrBond[a][k];
                }
            }
            return -1;
        }

        /** Ring bonds: bonds that are not bridges of the graph. */
        public boolean[] ringBonds() {
            if (ring == null) {
                ring = new boolean[bonds.size()];
                Arrays.fill(ring, true);
                int[] disc = new int[n], low = new int[n];
                int[] counter = {0};
                for (int i = 0; i < n; i++) {
                    if (disc[i] == 0) {
                        bridges(i, -1, disc, low, counter);
                    }
                }
            }
            return ring;
        }

        private void bridges(int u, int parentBond, int[] disc, int[] low, int[] counter) {
            disc[u] = low[u] = ++counter[0];
            for (int k = 0; k < nbr[u].length; k++) {
                int v = nbr[u][k], b = nbrBond[u][k];
                if (b == parentBond) {
                    continue;
                }
                if (disc[v] == 0) {
                    bridges(v, b, disc, low, counter);
                    low[u] = Math.min(low[u], low[v]);
                    if (low[v] > disc[u]) {
                        ring[b] = false;
                    }
                } else {
                    low[u] = Math.min(low[u], disc[v]);
                }
            }
        }

        public int ringBondCount(int i) {
            boolean[] r = ringBonds();
            int c = 0;
            for (int b : nbrBond[i]) {
                c += r[b] ? 1 : 0;
            }
            return c;
        }

        public int heavyDegree(int i) {
            int c = 0;
            for (int j : nbr[i]) {
                c += atoms.get(j).getAtno() == 1 ? 0 : 1;
            }
            return c;
        }

        boolean isPlainH(int i) {
            return atoms.get(i).isPlainHydrogen() && nbr[i].length == 1;
        }
    }

    /** Elements an atom stands for; null for R-atoms, aliases, attachment points and other special atoms. */
    static BitSet elementSet(MolAtom a) {
        int atno = a.getAtno();
        BitSet s = new BitSet(119);
        if (atno >= 1 && atno <= 118) {
            s.set(atno);
        } else if (atno == 128 || atno == 129) {
            for (int e : a.getList() == null ? new int[0] : a.getList()) {
                s.set(e);
            }
            if (atno == 129) {
                s.flip(1, 119);
            }
        } else if (atno == 131) {
            s.set(1, 119);
        } else if (atno == 136) {
            String g = a.getAliasstr() == null ? "" : a.getAliasstr().trim();
            if (HomologyGroup.get(g) == HomologyGroup.HALOGEN) {
                g = "X";
            } else if (HomologyGroup.get(g) == HomologyGroup.ANY_ATOM) {
                g = "A";
            }
            return genericSet(g);
        } else {
            return null;
        }
        return s;
    }

    /** Element set of a generic query atom symbol (A, AH, Q, QH, M, MH, X, XH), null for other symbols. */
    public static BitSet genericSet(String symbol) {
        BitSet s = new BitSet(119);
        boolean withH = symbol.length() == 2 && symbol.charAt(1) == 'H';
        switch (withH ? symbol.substring(0, 1) : symbol) {
            case "A": s.set(2, 119); break;
            case "Q": s.set(2, 119); s.clear(6); break;
            case "X": Arrays.stream(HALOGENS).forEach(s::set); break;
            case "M": for (int e = 3; e <= 118; e++) { if (isMetal(e)) { s.set(e); } } break;
            default: return null;
        }
        if (withH) {
            s.set(1);
        }
        return s;
    }

    private static boolean isMetal(int e) {
        int[] nonMetals = {1, 2, 5, 6, 7, 8, 9, 10, 14, 15, 16, 17, 18, 33, 34, 35, 36, 52, 53, 54, 85, 86, 117, 118};
        return Arrays.stream(nonMetals).noneMatch(x -> x == e);
    }

    private static final int[] BOND_MASK = {15, 1, 2, 4, 8, 11, 9, 10};

    private static boolean sameAtom(MolAtom q, MolAtom t) {
        int atno = q.getAtno();
        if (atno != t.getAtno()) {
            return false;
        }
        switch (atno) {
            case 128: case 129: return elementSet(q).equals(elementSet(t));
            case 134: return q.getRgroup() == t.getRgroup();
            case 135: case 136:
                return (q.getAliasstr() == null ? "" : q.getAliasstr()).equalsIgnoreCase(t.getAliasstr() == null ? "" : t.getAliasstr());
            case 138: return q.getRgroupAttachmentPointOrder() == t.getRgroupAttachmentPointOrder();
            default: return true;
        }
    }

    private static boolean sameQProps(MolAtom q, MolAtom t) {
        if (!q.getQPropNameSet().equals(t.getQPropNameSet())) {
            return false;
        }
        return q.getQPropNameSet().stream().allMatch(p -> Objects.equals(q.getQProp(p), t.getQProp(p)));
    }

    private HomologyGroup homologyGroup(MolAtom a) {
        if (!homology || a.getAtno() != 136) {
            return null;
        }
        HomologyGroup g = HomologyGroup.get(a.getAliasstr());
        return g == null || g.isAtomic() ? null : g;
    }

    public boolean atomsMatch(Graph qg, int i, Graph tg, int j) {
        MolAtom q = qg.atoms.get(i), t = tg.atoms.get(j);
        if (custom != null) {
            return custom.match(q, t);
        }
        boolean exact = exactAtoms || searchType == DUPLICATE;
        if (atomType && !typeMatch(qg, i, tg, j, exact)) {
            return false;
        }
        boolean specific = q.getAtno() <= 118 || exact;
        if (charge && (specific || q.getCharge() != 0) && q.getCharge() != t.getCharge()) {
            return false;
        }
        if (isotope && q.getMassno() != t.getMassno() && (symmetric || exact || q.getMassno() != 0)) {
            return false;
        }
        if (radical && (specific || q.getRadicalCount() != 0) && q.getRadicalValue() != t.getRadicalValue()) {
            return false;
        }
        if (exact ? !sameQProps(q, t) : !queryPropsMatch(qg, i, tg, j)) {
            return false;
        }
        for (MolComparator c : comparators) {
            if (!c.compareAtoms(i, j)) {
                return false;
            }
        }
        return true;
    }

    private boolean typeMatch(Graph qg, int i, Graph tg, int j, boolean exact) {
        MolAtom q = qg.atoms.get(i), t = tg.atoms.get(j);
        if (exact) {
            return sameAtom(q, t);
        }
        int qa = q.getAtno();
        if (qa == 131) {
            return t.getAtno() != 138;
        }
        if (qa == 134 && undefinedRAtomAny) {
            return true;
        }
        HomologyGroup hg = homologyGroup(q);
        if (hg != null && t.getAtno() <= 118) {
            return homologyRootMatch(hg, tg, j);
        }
        BitSet qs = qg.elements[i];
        if (qs == null) {
            return sameAtom(q, t);
        }
        BitSet ts = tg.elements[j];
        if (ts == null) {
            return false;
        }
        BitSet rest = (BitSet) ts.clone();
        rest.andNot(qs);
        return rest.isEmpty() && !ts.isEmpty();
    }

    private boolean queryPropsMatch(Graph qg, int i, Graph tg, int j) {
        MolAtom q = qg.atoms.get(i);
        if (!q.hasQProps()) {
            return true;
        }
        int s = homologyGroup(q) != null ? -1 : q.getQPropAsInt("s");
        s = s == -2 ? qg.heavyDegree(i) : s;
        if (s >= 0 && tg.heavyDegree(j) != s) {
            return false;
        }
        int rb = q.getQPropAsInt("rb");
        rb = rb == -2 ? qg.ringBondCount(i) : rb;
        return rb < 0 || tg.ringBondCount(j) == rb;
    }

    public boolean bondsMatch(Graph qg, int qb, Graph tg, int tb) {
        if (ringBondsMatch && qg.ringBonds()[qb] != tg.ringBonds()[tb]) {
            return false;
        }
        MolBond q = qg.bonds.get(qb), t = tg.bonds.get(tb);
        if (custom != null) {
            return custom.match(q, t);
        }
        int qt = q.getType(), tt = t.getType();
        if (searchType == DUPLICATE) {
            return qt == tt;
        }
        if (!orderSensitive) {
            return true;
        }
        if (exactBonds || qt > 7 || tt > 7) {
            return qt == tt;
        }
        return (BOND_MASK[tt] & ~BOND_MASK[qt]) == 0;
    }

    // ---- homology groups (terminal query pseudo atoms matching a whole substituent) ----

    private boolean homologyRootMatch(HomologyGroup g, Graph tg, int j) {
        int atno = tg.atoms.get(j).getAtno();
        boolean inRing = tg.ringBondCount(j) > 0;
        switch (g) {
            case ALKYL: case HETERO_SUBSTITUTED_ALKYL: case HALO_ALKYL: case HYDROXY_ALKYL: case ALKENYL: case ALKYNYL:
                return atno == 6 && !inRing;
            case ANY_GROUP: case UNKNOWN_GROUP:
                return true;
            default:
                return inRing;
        }
    }

    private boolean homologyBranchMatch(HomologyGroup g, Graph tg, List<Integer> branch) {
        boolean[] ring = tg.ringBonds();
        boolean anyRingBond = false, aromatic = false, hetero = false, onlyC = true, saturated = true;
        boolean ringHetero = false, halogen = false, oxygen = false, doubleBond = false, tripleBond = false;
        Set<Integer> in = new HashSet<>(branch);
        for (int a : branch) {
            int atno = tg.atoms.get(a).getAtno();
            if (atno == 1) {
                continue;
            }
            boolean het = atno != 6;
            hetero |= het;
            onlyC &= !het;
            halogen |= Arrays.stream(HALOGENS).anyMatch(x -> x == atno);
            oxygen |= atno == 8;
            for (int k = 0; k < tg.nbr[a].length; k++) {
                int b = tg.nbrBond[a][k];
                if (!in.contains(tg.nbr[a][k])) {
                    continue;
                }
                int type = tg.bonds.get(b).getType();
                saturated &= type == 1;
                doubleBond |= type == 2;
                tripleBond |= type == 3;
                aromatic |= type == 4;
                anyRingBond |= ring[b];
                ringHetero |= ring[b] && het;
            }
        }
        switch (g) {
            case ALKYL: return onlyC && saturated && !anyRingBond;
            case HETERO_SUBSTITUTED_ALKYL: return !anyRingBond && hetero;
            case HALO_ALKYL: return !anyRingBond && halogen;
            case HYDROXY_ALKYL: return !anyRingBond && oxygen;
            case HETERO_ARYL: case HETERO_MONO_ARYL: case FUSED_HETERO_ARYL: return aromatic && ringHetero;
            case HETERO_ALICYCLYL: case FUSED_HETERO_ALICYCLYL: return ringHetero && !aromatic;
            case HETERO_CYCLYL: case HETERO_MONO_CYCLYL: return ringHetero;
            case ALKENYL: return onlyC && doubleBond && !anyRingBond;
            case ALKYNYL: return onlyC && tripleBond && !anyRingBond;
            case ARYL: return aromatic;
            case CARBO_ARYL: return aromatic && !ringHetero;
            case CARBO_ALICYCLYL: return anyRingBond && !aromatic && !ringHetero;
            case CARBO_CYCLYL: return anyRingBond && !ringHetero;
            case ANY_GROUP: case UNKNOWN_GROUP: return true;
            default: return anyRingBond;
        }
    }

    // ---- substructure search ----

    private Graph q, t;
    private boolean[][] cand;
    private int[] order, parent, map, implicitUsed;
    private boolean[] used, optionalH;
    private List<int[]> hits;
    private int limit;
    private long steps;
    private final List<Integer> homologyAtoms = new ArrayList<>();

    /** All hits up to limit, in a fixed order (so a larger limit gives a longer list with the same start). */
    public List<int[]> search(Graph query, Graph target, int limit) {
        this.q = query;
        this.t = target;
        this.limit = limit;
        hits = new ArrayList<>();
        groups = new ArrayList<>();
        if (query.n == 0) {
            return hits;
        }
        cand = new boolean[q.n][t.n];
        optionalH = new boolean[q.n];
        homologyAtoms.clear();
        int[] candCount = new int[q.n];
        for (int i = 0; i < q.n; i++) {
            optionalH[i] = q.isPlainH(i) && !q.isPlainH(q.nbr[i][0]);
            for (int j = 0; j < t.n; j++) {
                cand[i][j] = atomsMatch(q, i, t, j);
                candCount[i] += cand[i][j] ? 1 : 0;
            }
            if (candCount[i] == 0 && !optionalH[i]) {
                return hits;
            }
            if (homologyGroup(q.atoms.get(i)) != null && q.nbr[i].length <= 1) {
                homologyAtoms.add(i);
            }
        }
        buildOrder(candCount);
        map = new int[q.n];
        Arrays.fill(map, -1);
        used = new boolean[t.n];
        implicitUsed = new int[t.n];
        extend(0);
        return hits;
    }

    private void buildOrder(int[] candCount) {
        order = new int[q.n];
        parent = new int[q.n];
        boolean[] seen = new boolean[q.n];
        int k = 0;
        for (boolean hPass : new boolean[] {false, true}) {
            while (true) {
                int start = -1;
                for (int i = 0; i < q.n; i++) {
                    if (!seen[i] && optionalH[i] == hPass && (start < 0 || candCount[i] < candCount[start])) {
                        start = i;
                    }
                }
                if (start < 0) {
                    break;
                }
                if (hPass) {
                    seen[start] = true;
                    order[k] = start;
                    parent[k++] = q.nbr[start][0];
                    continue;
                }
                int from = k;
                seen[start] = true;
                order[k] = start;
                parent[k++] = -1;
                for (int p = from; p < k; p++) {
                    for (int nb : q.nbr[order[p]]) {
                        if (!seen[nb] && !optionalH[nb]) {
                            seen[nb] = true;
                            order[k] = nb;
                            parent[k++] = order[p];
                        }
                    }
                }
            }
        }
    }

    private void extend(int k) {
        if ((++steps & 1023) == 0 && (System.nanoTime() > deadline || Thread.currentThread().isInterrupted())) {
            throw new Timeout();
        }
        if (k == order.length) {
            leaf();
            return;
        }
        int qa = order[k], p = parent[k];
        int[] candidates = p < 0 ? null : t.nbr[map[p]];
        int count = candidates == null ? t.n : candidates.length;
        for (int c = 0; c < count && hits.size() < limit; c++) {
            int ta = candidates == null ? c : candidates[c];
            if (used[ta] || !cand[qa][ta] || !bondsConsistent(qa, ta)) {
                continue;
            }
            map[qa] = ta;
            used[ta] = true;
            extend(k + 1);
            used[ta] = false;
            map[qa] = -1;
        }
        if (optionalH[qa] && hits.size() < limit) {
            int pt = map[p];
            if (implicitUsed[pt] < t.atoms.get(pt).getImplicitHcount()) {
                implicitUsed[pt]++;
                extend(k + 1);
                implicitUsed[pt]--;
            }
        }
    }

    private boolean bondsConsistent(int qa, int ta) {
        for (int k = 0; k < q.nbr[qa].length; k++) {
            int m = map[q.nbr[qa][k]];
            if (m >= 0) {
                int tb = t.bondBetween(ta, m);
                if (tb < 0 || !bondsMatch(q, q.nbrBond[qa][k], t, tb)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void leaf() {
        boolean[] covered = used.clone();
        int[][] group = null;
        if (!homologyAtoms.isEmpty()) {
            group = new int[q.n][];
            for (int qa : homologyAtoms) {
                List<Integer> branch = branch(map[qa], covered);
                if (!homologyBranchMatch(homologyGroup(q.atoms.get(qa)), t, branch)) {
                    return;
                }
                branch.forEach(a -> covered[a] = true);
                group[qa] = branch.stream().mapToInt(Integer::intValue).toArray();
            }
            for (int i = 0; i < q.n; i++) {
                if (group[i] == null) {
                    group[i] = new int[] {map[i]};
                }
            }
        }
        if (searchType != SUBSTRUCTURE && !fullyCovered(covered)) {
            return;
        }
        hits.add(map.clone());
        if (group != null) {
            groups.add(group);
        }
    }

    /** Target atoms reachable from root through atoms not yet covered (root included). */
    private List<Integer> branch(int root, boolean[] covered) {
        List<Integer> result = new ArrayList<>(List.of(root));
        boolean[] seen = new boolean[t.n];
        seen[root] = true;
        for (int p = 0; p < result.size(); p++) {
            for (int nb : t.nbr[result.get(p)]) {
                if (!seen[nb] && !covered[nb]) {
                    seen[nb] = true;
                    result.add(nb);
                }
            }
        }
        return result;
    }

    private boolean fullyCovered(boolean[] covered) {
        int queryBonds = 0, targetBonds = 0;
        for (int b = 0; b < q.bonds.size(); b++) {
            queryBonds += map[q.bondA[b]] >= 0 && map[q.bondB[b]] >= 0 ? 1 : 0;
        }
        for (int b = 0; b < t.bonds.size(); b++) {
            int a1 = t.bondA[b], a2 = t.bondB[b];
            if (used[a1] && used[a2]) {
                targetBonds++;
            }
        }
        if (homologyAtoms.isEmpty() && queryBonds != targetBonds) {
            return false;
        }
        for (int a = 0; a < t.n; a++) {
            if (covered[a]) {
                continue;
            }
            boolean hOnCovered = t.isPlainH(a) && covered[t.nbr[a][0]];
            if (hOnCovered) {
                continue;
            }
            if (searchType != FULL_FRAGMENT) {
                return false;
            }
            for (int nb : t.nbr[a]) {
                if (covered[nb]) {
                    return false;
                }
            }
        }
        return true;
    }
}

/*
 * Checks whether a core structure can split a molecule into a scaffold plus attached pieces, hit
 * by hit. Substructure hits of the core in the molecule are produced lazily and tested by
 * findConflictingAtoms, which gathers core atom indices that break the split. Two structural tests
 * always run: a non-core piece attaching twice to one core atom, and a molecule bond between
 * matched atoms that the core lacks. A third test compares the hit's mandatory fragments with
 * those of another decomposition model, but only when one is given and the structural tests found
 * nothing.
 */
package com.beldetia.markush.composer;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.util.StreamUtils;
import com.beldetia.search.sss.SubstructureSearch;
import com.beldetia.search.util.BreadthFirstSearch;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Query scaffold decomposition validation methods.
 */
final class DecompositionChecker {

    private DecompositionChecker() {
        // Hide constructor.
    }

    /**
     * The stream is lazy, so once a feasible hit is found no later hit is matched or checked.
     */
    static Optional<int[]> findFeasibleHit(Molecule core, Molecule mol) {
        return findFeasibleHitStream(core, mol).findFirst();
    }

    static List<int[]> findFeasibleHits(Molecule core, Molecule mol) {
        return findFeasibleHitStream(core, mol).collect(Collectors.toList());
    }

    private static Stream<int[]> findFeasibleHitStream(Molecule core, Molecule mol) {
        SubstructureSearch searcher = initSearcher(core, mol);
        return StreamUtils.iterate(searcher::hasNextHit, searcher::nextHit)
            .filter(hit -> findConflictingAtoms(core, mol, hit).isEmpty());
    }

    static Optional<DecompositionModel> findFeasibleDecompositionModel(Molecule core, Molecule molecule) {
        return findFeasibleHit(core, molecule).map(hit -> new DecompositionModel(molecule, hit));
    }

    /**
     * Every hit is scored by the size of its conflict set and the smallest set wins. Ties keep the
     * earlier hit because of the strict less-than. An empty set means a fully compatible hit. If
     * the core has no hit at all, the result is an empty Optional rather than an empty set.
     */
    static Optional<Set<Integer>> findConflictingAtoms(Molecule core, Molecule mol, DecompositionModel otherDecompModel) {
        Set<Integer> result = null;
        SubstructureSearch searcher = initSearcher(core, mol);
        for (int[] hit : searcher.findAllHits()) {
            Set<Integer> atoms = findConflictingAtoms(core, mol, hit, otherDecompModel);
            if (result == null || atoms.size() < result.size()) {
                result = atoms;
            }
        }
        return Optional.ofNullable(result);
    }

    private static Set<Integer> findConflictingAtoms(Molecule core, Molecule mol, int[] hit) {
        return findConflictingAtoms(core, mol, hit, null);
    }

    /**
     * The returned set holds core atom indices, not molecule atom indices. The reverse map turns a
     * molecule atom index into its core index, or a negative value for an unmatched atom.
     */
    private static Set<Integer> findConflictingAtoms(Molecule core, Molecule mol, int[] hit, DecompositionModel otherDecompModel) {
        Set<Integer> result = new HashSet<>();
        int[] reverseHit = ComposerUtils.calculateReverseHitMap(hit, mol.getAtomCount());
        collectSpiroBridgingConnectionConflicts(mol, hit, reverseHit, result);
        collectChordBondConflicts(core, mol, hit, reverseHit, result);
        // Building a DecompositionModel for the hit is costly, so this step is skipped once the
        // hit already has a structural conflict.
        if (otherDecompModel != null && result.isEmpty()) {
            collectDecompositionCompatibilityConflicts(mol, hit, otherDecompModel, result);
        }
        return result;
    }

    private static SubstructureSearch initSearcher(Molecule core, Molecule mol) {
        SubstructureSearch searcher = new SubstructureSearch(ComposerUtils.DEFAULT_SSS_OPTIONS);
        searcher.setMolecules(core, mol);
        return searcher;
    }

    // Spiro-bridging.

    private static void collectSpiroBridgingConnectionConflicts(Molecule mol, int[] hit, int[] revHit, Set<Integer> result) {
        // A core atom conflicts when two of its unmatched neighbours can reach each other without
        // passing through a core atom. A single non-core piece would then attach to that core atom
        // twice.
        // Every matched atom is excluded, so one search serves all core atoms of the hit.
        int[][] ctab = mol.getCtab();
        BreadthFirstSearch bfs = new BreadthFirstSearch(ctab);
        for (int k = 0; k < revHit.length; ++k) {
            if (revHit[k] >= 0) {
                bfs.exclude(k);
            }
        }
        // hit maps a core index to a molecule atom, so the loop runs once per core atom.
        for (int coreAtom = 0; coreAtom < hit.length; ++coreAtom) {
            int atom = hit[coreAtom];
            if (hasConnectedUnmatchedNeighbors(atom, ctab, revHit, bfs)) {
                result.add(coreAtom);
            }
        }
    }

    private static boolean hasConnectedUnmatchedNeighbors(int atom, int[][] ctab, int[] revHit, BreadthFirstSearch bfs) {
        // At least two neighbor atoms needed.
        if (ctab[atom].length < 2) {
            return false;
        }
        // Collect unmatched neighbor atoms.
        IntVector neighbors = getUnmatchedNeighbors(atom, ctab, revHit);
        // At least two neighbors are needed.
        return neighbors.size() >= 2 && findConnectedNeighbors(bfs, neighbors);
    }

    private static IntVector getUnmatchedNeighbors(int atom, int[][] ctab, int[] revHit) {
        IntVector result = new IntVector();
        for (int neighbor : ctab[atom]) {
            if (revHit[neighbor] < 0) {
                result.add(neighbor);
            }
        }
        return result;
    }

    /**
     * Runs one search per neighbour pair on a search that excludes every matched atom, so a path
     * may not go through any core atom. k neighbours give up to k(k-1)/2 runs.
     */
    private static boolean findConnectedNeighbors(BreadthFirstSearch bfs, IntVector neighbors) {
        for (int i = 0; i < neighbors.size(); ++i) {
            for (int j = i + 1; j < neighbors.size(); ++j) {
                if (bfs.run(neighbors.get(i), neighbors.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    // Chord bond.

    private static void collectChordBondConflicts(Molecule core, Molecule mol, int[] hit, int[] revHit, Set<Integer> result) {
        int[][] ctab = mol.getCtab();
        // Each bond between two matched molecule atoms whose core counterparts are not bonded is
        // an extra ring bond that the core cannot express.
        for (int atom1 : hit) {
            int coreAtom1 = revHit[atom1];
            for (int atom2 : ctab[atom1]) {
                int coreAtom2 = revHit[atom2];
                // Skipping atom2 <= atom1 visits each bond from one end only, so a chord is
                // counted once.
                if (atom2 <= atom1 || revHit[atom2] < 0 || areAdjacent(core, coreAtom1, coreAtom2)) {
                    continue;
                }
                result.add(selectChordBondConflictAtom(core, coreAtom1, coreAtom2));
            }
        }
    }

    private static boolean areAdjacent(Molecule core, int i, int j) {
        return core.getAtom(i).getBondTo(core.getAtom(j)) != null;
    }

    /**
     * Returns a core index. An atom with number 138 is never chosen while the other atom lacks it.
     * Otherwise the atom with fewer bonds is chosen, and ties go to i. For example, 3 bonds on i
     * and 2 on j give j.
     */
    private static int selectChordBondConflictAtom(Molecule core, int i, int j) {
        MolAtom a1 = core.getAtom(i);
        MolAtom a2 = core.getAtom(j);
        if (a1.getAtno() == 138) {
            return j;
        }
        if (a2.getAtno() == 138) {
            return i;
        }
        // Select the less connected atom.
        return (a1.getBondCount() <= a2.getBondCount()) ? i : j;
    }

    // Decomposition compatibility.

    private static void collectDecompositionCompatibilityConflicts(Molecule mol, int[] hit,
            DecompositionModel refDecompModel, Set<Integer> result) {
        // Fragments are matched in both directions. A mandatory fragment that exists on only one
        // side marks its attachment core atoms in either case.
        List<DecompositionFragment> refFragments = getMandatoryDecompFragments(refDecompModel);
        DecompositionModel decompModel = new DecompositionModel(mol, hit);
        List<DecompositionFragment> fragments = getMandatoryDecompFragments(decompModel);
        collectDecompositionCompatibilityConflicts(refFragments, fragments, result);
        collectDecompositionCompatibilityConflicts(fragments, refFragments, result);
    }

    private static void collectDecompositionCompatibilityConflicts(List<DecompositionFragment> fragments1,
            List<DecompositionFragment> fragments2, Set<Integer> result) {
        for (DecompositionFragment frag : fragments1) {
            boolean hasMatchingFrag = fragments2.stream().anyMatch(frag2 -> areMatchingDecompFragments(frag, frag2));
            if (!hasMatchingFrag) {
                // The attachment positions are core atom indices, the same kind of index the
                // structural tests report.
                for (int i = 0; i < frag.getAttachmentCount(); ++i) {
                    result.add(frag.getAttachmentPosition(i));
                }
            }
        }
    }

    private static List<DecompositionFragment> getMandatoryDecompFragments(DecompositionModel decompModel) {
        return decompModel.getFragments().stream()
            .filter(DecompositionChecker::isMandatoryDecompFragment)
            .collect(Collectors.toList());
    }

    /**
     * Fragments with more than one attachment are considered mandatory.
     * So are fragments whose attachment bond type is not acceptable for an optional R-group.
     */
    private static boolean isMandatoryDecompFragment(DecompositionFragment frag) {
        // Only the first attachment's bond type is read, so a fragment reaching this test has
        // exactly one attachment.
        return frag.getAttachmentCount() > 1
            || !isAcceptableBondTypeForOptionalRgroup(frag.getAttachmentBondType(0));
    }

    static boolean isAcceptableBondTypeForOptionalRgroup(int bondType) {
        return bondType == 1 || bondType == 2;
    }

    private static boolean areMatchingDecompFragments(DecompositionFragment frag1, DecompositionFragment frag2) {
        // The count comparison is a cheap early rejection before the sorted arrays are built and
        // compared.
        return frag1.getAttachmentCount() == frag2.getAttachmentCount()
            && Arrays.equals(getAttachmentInfoOfDecompFragment(frag1), getAttachmentInfoOfDecompFragment(frag2));
    }

    private static int[] getAttachmentInfoOfDecompFragment(DecompositionFragment frag) {
        int[] array = new int[frag.getAttachmentCount()];
        for (int i = 0; i < array.length; ++i) {
            // The low 8 bits hold the bond type and the higher bits hold the core position. For
            // example, position 3 with bond type 2 packs to 3*256+2 = 770.
            array[i] = (frag.getAttachmentPosition(i) << 8) | frag.getAttachmentBondType(i);
        }
        // Sorting makes the comparison independent of the order in which attachments were listed.
        Arrays.sort(array);
        return array;
    }

}

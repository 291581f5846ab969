/*
 * Merges R-groups that hang on symmetry-equivalent ring atoms into one new R-group and adds a
 * hydrogen R-group where positions carry unequal numbers of R-atoms. run resets the per-run state,
 * then mergeRgroups works bottom-up through a dependency graph of R-groups and handles the
 * scaffold last. For each fragment, atoms are hashed with the mergeable R-atoms removed, and
 * groups of equally hashed ring atoms have their R-atoms relabelled to a fresh id. Afterwards the
 * replaced R-groups are passed to FragmentModelUtils.removeUnusedRgroups, and duplicate fragments
 * are removed.
 */
package com.beldetia.markush.standardizer;

import beldetia.core.calculations.BondClassifier;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.MoleculeHasher;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Merges R-groups that have identical fragments on the exact same atom positions.
 * This action handles only full symmetricity, that means that fragments can be permutated in any order
 * on the attachment atoms, and the resulting structures are identical.
 */
public final class MergeSymmetricRgroupsAction implements MarkushStandardizerAction {

    /**
     * Holds each atom's index in the original fragment, so that atoms of the reduced clone can be
     * mapped back after mergeable R-atoms have been deleted.
     */
    private static final String PROP_ORIG_ATOM_INDEX = "merge_symm_rgroups_orig_atom_index";

    /**
     * Fragments with more atoms than this are skipped by canMergeRgroups.
     */
    private static final int MAX_FRAGMENT_ATOM_COUNT = 500;

    /**
     * Passed both to MoleculeHasher and to the RemoveDuplicateFragmentsAction run at the end.
     */
    private final boolean standardizeFragments;

    /**
     * Per-run state: run resets all of these, so an instance carries nothing from one model to the
     * next.
     */
    private FragmentModel fragModel;
    private List<Integer> mergedRgroupIds;
    private int nextRgroupId;
    /**
     * Stays -1 until the first merge that needs hydrogen, and one hydrogen R-group is then shared
     * by all later merges.
     */
    private int hydrogenRgroupId;
    private boolean clean2D;

    public MergeSymmetricRgroupsAction() {
        this(true);
    }

    public MergeSymmetricRgroupsAction(boolean standardizeFragments) {
        this.standardizeFragments = standardizeFragments;
    }

    @Override
    public void run(FragmentModel fragModel) {
        this.fragModel = fragModel;
        mergedRgroupIds = new ArrayList<>();
        nextRgroupId = FragmentModelUtils.findNextRgroupId(fragModel);
        hydrogenRgroupId = -1;
        // Coordinates exist only when the scaffold dimension is above zero, so new R-atoms and the
        // hydrogen fragment are positioned only then.
        clean2D = fragModel.getScaffold().getDim() > 0;
        mergeRgroups(fragModel);
        FragmentModelUtils.removeUnusedRgroups(fragModel, mergedRgroupIds);
        // Merging copies fragments from several groups into one, so for example two groups that
        // both hold methyl leave two methyls in the merged group.
        new RemoveDuplicateFragmentsAction(standardizeFragments).run(fragModel);
    }

    /**
     * Processes the fragments of the Markush structure bottom-up: the fragments of an R-group are processed
     * once all R-groups they reference have been processed. The scaffold is processed last.
     */
    private void mergeRgroups(FragmentModel fragModel) {
        // Maps each R-group id to the ids its fragments reference, and entries are emptied as
        // referenced groups finish.
        final Map<Integer, HashSet<Integer>> graph = collectRgroupDependencyGraph();
        // Queue with R-groups which can be processed, because their fragment doesn't reference other R-groups.
        Queue<Integer> queue = fragModel.getSortedRgroupIds().stream()
                .filter(rgId -> graph.get(rgId).isEmpty())
                .collect(Collectors.toCollection(ArrayDeque::new));

        while (!queue.isEmpty()) {
            int rgId = queue.remove();
            graph.forEach((k, deps) -> {
                // Example: R1 references only R2, and the queue starts with R2. Removing R2 leaves
                // R1's set empty, so R1's fragments are merged and R1 is queued for its own
                // parents.
                if (deps.remove(rgId) && deps.isEmpty()) {
                    fragModel.getFragments(k).forEach(this::mergeRgroups);
                    queue.add(k);
                }
            });
        }

        // Runs last, so merges inside the scaffold see the already merged lower levels.
        mergeRgroups(fragModel.getScaffold());
    }

    private Map<Integer, HashSet<Integer>> collectRgroupDependencyGraph() {
        final Map<Integer, HashSet<Integer>> graph = new HashMap<>();
        for (int rgId : fragModel.getRgroupIds()) {
            graph.put(rgId, FragmentModelUtils.collectReferencedRgroupIds(fragModel, fragModel.getFragments(rgId)));
        }
        return graph;
    }

    /**
     * R-group nodes attached to symmetry-equivalent ring atoms are merged into a single R-group.
     */
    private void mergeRgroups(Molecule fragment) {
        if (!canMergeRgroups(fragment)) {
            return;
        }
        // Without the mergeable R-atoms, ring atoms that differ only in which R-atom they carry
        // hash equally.
        Molecule reducedMol = removeMergeableRatoms(fragment);
        BondClassifier classifier = new BondClassifier();
        classifier.classify(reducedMol);
        int[] atomHashCodes = new MoleculeHasher(standardizeFragments, Integer.MAX_VALUE)
                .calculateExtendedAtomHashCodes(reducedMol, true);

        Collection<List<Integer>> groups = IntStream.range(0, reducedMol.getAtomCount()).boxed()
                .collect(Collectors.groupingBy(i -> atomHashCodes[i]))
                .values();

        for (List<Integer> atomIndices : groups) {
            // All atoms in a group share one hash, so the ring check is made on the first atom
            // only.
            if (atomIndices.size() >= 2 && classifier.isRingAtom(atomIndices.get(0))) {
                List<MolAtom> atoms = atomIndices.stream()
                        .map(reducedMol::getAtom)
                        .map(a -> (Integer) a.getProperty(PROP_ORIG_ATOM_INDEX))
                        .map(fragment::getAtom)
                        .collect(Collectors.toList());
                mergeRgroups(fragment, atoms);
            }
        }
    }

    private static boolean canMergeRgroups(Molecule fragment) {
        return fragment.getAtomCount() <= MAX_FRAGMENT_ATOM_COUNT &&
                MoleculeUtils.containsAtom(fragment, MolAtom.RGROUP);
    }

    private Molecule removeMergeableRatoms(Molecule fragment) {
        Molecule reducedMol = fragment.clone();
        // Indices are stored before any removal, because removeAtom shifts the indices of later
        // atoms.
        int cnt = reducedMol.getAtomCount();
        for (int i = 0; i < cnt; i++) {
            reducedMol.getAtom(i).putProperty(PROP_ORIG_ATOM_INDEX, i);
        }
        // Iterates backwards so that removing atom i does not shift atoms not yet visited.
        for (int i = reducedMol.getAtomCount() - 1; i >= 0; i--) {
            if (isMergeableRatom(reducedMol.getAtom(i))) {
                reducedMol.removeAtom(i);
            }
        }
        return reducedMol;
    }

    /**
     * Example: equivalent atoms a and b, where a carries R1 and b carries R2 and R3. Then
     * ratomCount is 2, and hydrogen joins R1, R2 and R3 in the new group N. Each R-atom is set to
     * N, and a gets one extra R-atom N.
     */
    private void mergeRgroups(Molecule fragment, List<MolAtom> atoms) {
        List<List<MolAtom>> ratoms = atoms.stream()
                .map(this::findMergeableRatomLigands)
                .collect(Collectors.toList());
        // None of the equivalent atoms carries a mergeable R-atom, so there is nothing to merge.
        if (ratoms.stream().allMatch(List::isEmpty)) {
            return;
        }

        Set<Integer> rgIds = ratoms.stream()
                .flatMap(Collection::stream)
                .map(MolAtom::getRgroup)
                .collect(Collectors.toSet());

        // ratoms is never empty here, because each group holds at least two atoms, so getAsInt
        // always has a value.
        int ratomCount = ratoms.stream().mapToInt(List::size).max().getAsInt();
        if (ratoms.stream().anyMatch(list -> list.size() < ratomCount)) {
            // Called before nextRgroupId is used below, because creating the hydrogen group
            // advances that counter.
            rgIds.add(ensureHydrogenRgroup());
        }

        // rgIds is a set, so a group found on several atoms is copied only once.
        rgIds.forEach(rgId -> fragModel.addFragments(nextRgroupId, fragModel.getFragments(rgId)));

        mergedRgroupIds.addAll(rgIds);

        for (int i = 0; i < ratoms.size(); i++) {
            List<MolAtom> currentRatoms = ratoms.get(i);
            for (int k = 0; k < ratomCount; k++) {
                if (k < currentRatoms.size()) {
                    currentRatoms.get(k).setRgroup(nextRgroupId);
                } else {
                    addRatomLigand(fragment, atoms.get(i), nextRgroupId);
                }
            }
        }

        // Bonds were added to the fragment, so valences are checked again.
        fragment.valenceCheck();
        nextRgroupId++;
    }

    private int ensureHydrogenRgroup() {
        if (hydrogenRgroupId < 0) {
            fragModel.addFragment(nextRgroupId, FragmentModelUtils.createHydrogenFragment(clean2D));
            hydrogenRgroupId = nextRgroupId;
            nextRgroupId++;
        }
        return hydrogenRgroupId;
    }

    private List<MolAtom> findMergeableRatomLigands(MolAtom atom) {
        return atom.ligands().stream()
                .filter(this::isMergeableRatom)
                .collect(Collectors.toList());
    }

    /**
     * Only terminal R-atoms on a single bond qualify; bridge-related, protected and Sgroup-member
     * R-atoms keep their ids.
     */
    private boolean isMergeableRatom(MolAtom atom) {
        return atom.getAtno() == MolAtom.RGROUP
                && atom.getBondCount() == 1
                && atom.getBond(0).getType() == MolBond.SINGLE
                && !FragmentModelUtils.isRelatedToBridge(fragModel, atom.getRgroup())
                && !MarkushStandardizerUtils.isProtected(atom)
                && !containedInSgroup(atom);
    }

    /**
     * Compares by identity, and an atom whose parent is not a Molecule counts as outside every
     * Sgroup.
     */
    private static boolean containedInSgroup(MolAtom atom) {
        MoleculeGraph mg = atom.getParent();
        if (mg instanceof Molecule) {
            Molecule mol = (Molecule) mg;
            int sgCount = mol.getSgroupCount();
            for (int k = 0; k < sgCount; k++) {
                Sgroup sg = mol.getSgroup(k);
                int atomCount = sg.getAtomCount();
                for (int i = 0; i < atomCount; i++) {
                    if (atom == sg.getAtom(i)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds one R-atom of the given group on a single bond, and places it only when the model has
     * coordinates.
     */
    private void addRatomLigand(Molecule fragment, MolAtom atom, int rgId) {
        MolAtom ratom = new MolAtom(MolAtom.RGROUP);
        ratom.setRgroup(rgId);
        fragment.add(ratom);
        fragment.add(new MolBond(atom, ratom, MolBond.SINGLE));
        if (clean2D) {
            CleanUtil.setBestLigandPosition(atom, ratom);
        }
    }

}

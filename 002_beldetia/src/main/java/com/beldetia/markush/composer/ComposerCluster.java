/*
 * Maintains a cluster of molecules whose shared core shrinks as molecules are assigned to it. A
 * caller asks assign for an assignment. calculateNewCore first reuses the current core if it still
 * decomposes the new molecule without conflicts. Otherwise it builds a candidate from maximum
 * common substructures of the transformed core and molecule, preferring ring systems with short
 * side chains stripped, then prunes conflicting atoms until the candidate fits every member or
 * becomes too small. The core and member lists change only when the returned assignment runs.
 * setCore keeps the core, its transformed form, its ring bond count and the cached reference
 * decomposition model in step.
 */
package com.beldetia.markush.composer;

import beldetia.core.calculations.BondClassifier;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.CustomMatcher;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.google.common.primitives.Ints;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A cluster maintains the current core (scaffold or fragment) and
 * an array list of the molecules that are members of the cluster.
 */
final class ComposerCluster extends Cluster {
    
    /**
     * Two fuzzy MCS configurations that calculateFuzzyCoreCandidate tries in order: the first
     * ignores atom types, and the second also uses CustomFuzzyMatcher, so bonds between unlike
     * atoms match only when both bonds lie in rings.
     */
    private static final McsSearchOptions[] FUZZY_MCS_SEARCH_OPTIONS = {
        initFuzzyMcsOptions(false), initFuzzyMcsOptions(true)
    };
    
    /**
     * Caps how many MCS results calculateFuzzyCoreCandidate inspects for each option set; FAST
     * calculation mode uses the smaller limit below.
     */
    private static final int FUZZY_MCS_SEARCH_LIMIT = 16;
    private static final int FUZZY_MCS_SEARCH_LIMIT_FAST = 4;
    
    /**
     * Every molecule and core is transformed by this context before comparison; an empty context
     * marks the cluster as top level.
     */
    final RgroupContext context;
    final boolean topLevel;
    /**
     * Attachment atom count of the initial molecule; later cores must keep at least this many, and
     * ensureAttachmentPoints refills missing orders up to it.
     */
    final int attachmentCount;
    final int minCoreSize;
    final int fuzzyMcsSearchLimit;
    /**
     * transformedCore and transformedCoreRingBondCount are derived from core in setCore and must
     * only change together with it.
     */
    Molecule transformedCore;
    int transformedCoreRingBondCount;
    /**
     * Decomposition of the transformed core against the first member, computed lazily by
     * checkCurrentCore and cleared whenever the core changes.
     */
    DecompositionModel referenceDecompositionModel;
    /**
     * Transformed form of each member, kept index-aligned with molecules.
     */
    final List<Molecule> transformedMols = new ArrayList<>();
    
    /**
     * Creates a cluster containing a single molecule.
     *
     * @param mol The initial core molecule
     * @param options The composer options
     * @param context The RGroup context
     */
    ComposerCluster(
        Molecule mol,
        MarkushComposerOptions options,
        RgroupContext context
    ) {
        super(mol, options);
        this.context = context;
        
        topLevel = context.isEmpty();
        attachmentCount = MoleculeUtils.getAttachmentAtomCount(mol);
        // Top-level clusters use the minimum scaffold size; fragment clusters use the minimum
        // non-terminal fragment size plus one atom per attachment, so a minimum of 3 with 2
        // attachments gives 5.
        minCoreSize = topLevel
            ? options.getMinScaffoldSize()
            : options.getMinNonTerminalFragmentSize()
                + attachmentCount;
        fuzzyMcsSearchLimit
            = (options.getCalculationMode()
                == MarkushComposerOptions.CalculationMode.FAST)
            ? FUZZY_MCS_SEARCH_LIMIT_FAST
            : FUZZY_MCS_SEARCH_LIMIT;
        // The first molecule is its own core, so an empty initial molecule is rejected by setCore
        // with IllegalArgumentException.
        addMolecule(mol, mol);
    }
    
    /**
     * Commits an assignment: the core is replaced first, then the molecule and its transformed
     * form are appended so both lists keep the same length.
     */
    private void addMolecule(Molecule newCore, Molecule mol) {
        setCore(newCore);
        molecules.add(mol);
        transformedMols.add(context.transform(mol));
    }
    
    private void setCore(Molecule newCore) {
        // Rejects an empty core, so a cluster always has at least one core atom.
        if (newCore.isEmpty()) {
            throw new IllegalArgumentException(
                "Incompatible molecule for this cluster."
            );
        }
        core = newCore;
        transformedCore = context.transform(newCore);
        transformedCoreRingBondCount
            = BondClassifier.getRingBondCount(transformedCore);
        // The cached decomposition belongs to the old core, so it is dropped and checkCurrentCore
        // rebuilds it on demand.
        referenceDecompositionModel = null;
    }
    
    /**
     * Assigns a molecule to this cluster if it has scaffold/fragment-level
     * compatibility with the molecules already added to this cluster.
     *
     * @param mol A molecule
     *
     * @return Optional containing the cluster assignment
     */
    @Override
    Optional<ClusterAssignment> assign(Molecule mol) {
        // Nothing is added here; the returned assignment must be run to add the molecule.
        return calculateNewCore(mol).map(newCore -> createAssignment(newCore, mol));
    }
    
    private ClusterAssignment createAssignment(Molecule newCore, Molecule mol) {
        // The score is the new core's atom count, so comparing assignments favours the one that
        // keeps the larger common core.
        return new ClusterAssignment(
            newCore.getAtomCount(),
            () -> addMolecule(newCore, mol)
        );
    }
    
    /**
     * Returns true if this is a scaffold cluster, false is this is a fragment
     * cluster.
     *
     * @return true if this is a scaffold cluster, false if this is a fragment
     *         cluster
     */
    @Override
    boolean isTopLevel() {
        return topLevel;
    }
    
    @Override
    boolean hasPredefinedRgroups() {
        return false;
    }
    
    @Override
    ComposerFragmentModel createFragmentModel() {
        // This kind of cluster does not build fragment models; the call always throws.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns the core to use after adding mol, or empty if no core of at least minCoreSize atoms
     * fits all members plus mol.
     */
    private Optional<Molecule> calculateNewCore(Molecule mol) {
        if (!canBeCompatible(mol)) {
            return Optional.empty();
        }
        Molecule transformedMol = context.transform(mol);
        // Cheapest path: keep the current core if it decomposes the new molecule without
        // conflicts.
        if (checkCurrentCore(transformedMol)) {
            // previous core is still compatible with all molecules
            return Optional.of(core);
        }
        
        Molecule coreCandidate = null;
        
        // test if core candidate from the rings are compatible with the new mol
        BondClassifier classifier = new BondClassifier(transformedMol);
        // The ring-based search runs only when both sides have ring bonds; the smaller ring bond
        // count bounds what a common core can hold, so 12 and 6 give 6.
        int maxCoreRingBondCount = Math.min(
            transformedCoreRingBondCount,
            classifier.getRingBondCount()
        );
        if (maxCoreRingBondCount > 0) {
            // Single-atom ring substituents are stripped from both sides so they do not pull the
            // MCS away from the ring systems.
            Molecule reducedCore = removeShortSideChains(
                transformedCore,
                new BondClassifier(transformedCore)
            );
            Molecule reducedMol
                = removeShortSideChains(transformedMol, classifier);
            coreCandidate = calculateCoreCandidate(reducedCore, reducedMol);
            
            int ringBondCount = BondClassifier.getRingBondCount(coreCandidate);
            // If the exact MCS lost ring bonds, a fuzzy search is tried; its result must exceed
            // the exact candidate's atom count and replaces it only when one is found.
            if (ringBondCount < maxCoreRingBondCount) {
                Molecule fuzzyCoreCandidate = calculateFuzzyCoreCandidate(
                    reducedCore, reducedMol, coreCandidate.getAtomCount()
                );
                if (fuzzyCoreCandidate != null) {
                    coreCandidate = fuzzyCoreCandidate;
                }
            }
            
            // test if core candidate from the rings has fewer attachments
            // than required
            if (getAttachmentCount(coreCandidate) < attachmentCount) {
                // When the ring-based candidate has too few attachments, the MCS is retried with
                // all side chains removed, keeping atoms of type 138, and that result wins if it
                // is large enough and has more attachments.
                Molecule bareCore = removeAllSideChains(transformedCore);
                Molecule bareMol = removeAllSideChains(transformedMol);
                Molecule bareCandidate
                    = calculateCoreCandidate(bareCore, bareMol);
                // if the core is large enough, accept it as the new candidate
                if (bareCandidate.getAtomCount() >= minCoreSize
                    && getAttachmentCount(bareCandidate)
                        > getAttachmentCount(coreCandidate)
                ) {
                    coreCandidate = bareCandidate;
                }
            }
        }
        
        // if no suitable ring-core candidate has been found yet,
        // fall back to the MCS of the whole core and molecule
        if (coreCandidate == null || coreCandidate.getAtomCount() < minCoreSize) {
            // Falls back to the plain MCS of the whole transformed core and molecule, also when
            // the ring path was skipped or gave too small a core.
            coreCandidate
                = calculateCoreCandidate(transformedCore, transformedMol);
        }
        
        // Prunes coreCandidate in place until it decomposes every member and mol; false means it
        // became too small or lost attachments along the way.
        if (convertToCompatibleCore(coreCandidate, transformedMol)) {
            // core candidate is compatible
        } else {
            // the best core candidate is not compatible with other
            // molecules in this cluster
            return Optional.empty();
        }
        
        // keepLargestComponent runs after the last size check inside convertToCompatibleCore and
        // can remove atoms, so the size is checked again here.
        if (coreCandidate.getAtomCount() < minCoreSize) {
            return Optional.empty();
        }
        
        // Restores attachment orders that the final pruning may have removed.
        ensureAttachmentPoints(coreCandidate);
        return Optional.of(coreCandidate);
    }
    
    /**
     * Quick size test before any MCS work: with minCoreSize 6, a 5-atom molecule is rejected at
     * once.
     */
    private boolean canBeCompatible(Molecule mol) {
        // both the current core and the molecule must have
        // at least minCoreSize atoms
        return core.getAtomCount() >= minCoreSize
            && mol.getAtomCount() >= minCoreSize;
    }
    
    /**
     * Checks whether the current core is compatible with the given molecule.
     * @param transformedMol The given molecule
     * @return true if the current core is still compatible with all molecules
     */
    private boolean checkCurrentCore(Molecule transformedMol) {
        // While only the initial molecule is present, the core is that whole molecule, so it is
        // never reused and a common core is always computed.
        if (molecules.size() <= 1) {
            return false;
        }
        
        // Built against the first member and cached until setCore clears it; it stays null when no
        // feasible model exists.
        if (referenceDecompositionModel == null) {
            referenceDecompositionModel = DecompositionChecker
                .findFeasibleDecompositionModel(
                    transformedCore,
                    transformedMols.get(0)
                )
                .orElse(null);
        }
        
        Optional<Set<Integer>> conflictingAtoms
            = DecompositionChecker.findConflictingAtoms(
                transformedCore, transformedMol, referenceDecompositionModel
            );
        // Compatible only when the conflict check gives a result and that result names no
        // conflicting core atoms.
        return conflictingAtoms.isPresent() && conflictingAtoms.get().isEmpty();
    }
    
    /**
     * Exact MCS with the default options; the result is the part of mol1 covered by the match, so
     * the candidate is cut from mol1.
     */
    private Molecule calculateCoreCandidate(Molecule mol1, Molecule mol2) {
        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(
            ComposerUtils.DEFAULT_MCS_OPTIONS
        );
        mcs.setMolecules(
            mol1,
            mol2
        );
        
        return getMatchingQuerySubstructure(mol1, mcs.find());
    }
    
    /**
     * Inspects fuzzy MCS results under both option sets and returns the merged molecule with the
     * best score, or null if no result beats currentAtomCount and merges into one molecule.
     */
    private Molecule calculateFuzzyCoreCandidate(
        Molecule mol1, Molecule mol2, int currentAtomCount
    ) {
        Molecule bestCandidate = null;
        int bestScore = -1;
        for (McsSearchOptions opts : FUZZY_MCS_SEARCH_OPTIONS) {
            MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(opts);
            mcs.setMolecules(mol1, mol2);
            
            int resultCount = 0;
            // Results are read in order, and the loop stops at the first one not larger than
            // currentAtomCount, treating all later results as no larger.
            while (mcs.hasNextResult()) {
                ++resultCount;
                if (resultCount > fuzzyMcsSearchLimit) {
                    // number of tested MCS is limited, otherwise it takes
                    // too much time
                    break;
                }
                McsSearchResult mcsResult = mcs.nextResult();
                if (mcsResult.getAtomCount() <= currentAtomCount) {
                    // find only substructures larger than currentAtomCount
                    break;
                }
                // Both matched parts are cut out and merged by ListAtomHeuristic; a list with more
                // than one molecule means they could not be combined into one structure.
                Molecule reducedMol1 = getMatchingQuerySubstructure(mol1, mcsResult);
                Molecule reducedMol2 = getMatchingTargetSubstructure(mol2, mcsResult);
                ListAtomHeuristic listAtomHeur = new ListAtomHeuristic(options, topLevel);
                List<Molecule> list = listAtomHeur.mergeMolecules(Arrays.asList(reducedMol1, reducedMol2));
                if (list.size() > 1) {
                    // list atoms could not be merged
                    continue;
                }
                Molecule candidate = list.get(0);
                // Each atom counts twice and each list atom costs one, so 10 atoms with 3 list
                // atoms scores 17 and loses to 9 plain atoms at 18; because of the strict
                // comparison, the earlier candidate wins a tie.
                final int score = 2 * candidate.getAtomCount()
                    - MoleculeUtils.getAtomCount(candidate, MolAtom.LIST);
                    // prefer candidates with fewest list atoms
                if (score > bestScore) {
                    bestCandidate = candidate;
                    bestScore = score;
                }
            }
        }
        return bestCandidate;
    }
    
    /**
     * Cuts the query side of an MCS match out of query using the forward atom and bond mappings.
     */
    public static Molecule getMatchingQuerySubstructure(
        Molecule query, McsSearchResult mcsResult
    ) {
        return McsSearchUtil.getMatchingSubstructure(
            query,
            mcsResult.getAtomMapping(), 
            mcsResult.getBondMapping()
        );
    }
    
    public static Molecule getMatchingTargetSubstructure(
        Molecule target, McsSearchResult mcsResult
    ) {
        // Uses the reverse mappings to cut out the target side of the same match.
        return McsSearchUtil.getMatchingSubstructure(
            target,
            mcsResult.getAtomReverseMapping(), 
            mcsResult.getBondReverseMapping()
        );
    }
    
    /**
     * Returns mol itself when nothing qualifies, otherwise a clone without its single-atom ring
     * substituents.
     */
    static Molecule removeShortSideChains(
        Molecule mol, BondClassifier classifier
    ) {
        List<Integer> atomsToRemove = new ArrayList<>();
        // Indices are collected from high to low, so removing each one leaves the remaining
        // indices valid.
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            MolAtom atom = mol.getAtom(i);
            if (isSingleAtomSideChain(atom, classifier)) {
                atomsToRemove.add(i);
            }
        }
        if (atomsToRemove.isEmpty()) {
            return mol;
        }
        Molecule result = mol.clone();
        atomsToRemove.forEach(result::removeAtom);
        
        return result;
    }
    
    private static boolean isSingleAtomSideChain(
        MolAtom atom, BondClassifier classifier
    ) {
        // Qualifies when the atom is not of type 138, has exactly one bond, that bond is single,
        // and its neighbour is a ring atom; classifier must describe the atom's parent molecule.
        return atom.getAtno() != 138
            && atom.getBondCount() == 1
            && atom.getBond(0).getType() == MolBond.SINGLE
            && classifier.isRingAtom(
                atom.getParent()
                    .indexOf(atom.getLigand(0))
            );
    }
    
    static Molecule removeAllSideChains(Molecule molecule) {
        // Works on a clone and peels terminal atoms repeatedly, so whole chains go, while ring
        // systems, atoms of type 138 and the atoms linking them stay.
        Molecule mol = molecule.clone();
        recursivelyRemoveTerminalAtoms(mol,
            atom -> atom.getAtno() != 138
        );
        return mol;
    }
    
    private static void removeTerminalListAtoms(Molecule molecule) {
        // Removes list atoms that are or become terminal, including whole chains of them, in
        // place.
        recursivelyRemoveTerminalAtoms(molecule,
            atom -> atom.getAtno() == MolAtom.LIST
        );
    }
    
    /**
     * Recursively removes terminal atoms from a molecule.
     * @param mol Molecule. Will be modified, must be not {@code null}.
     * @param toRemove Atoms satisfying this predicate will be removed
               (if they become terminal atoms). Must be not {@code null}.
     */
    private static void recursivelyRemoveTerminalAtoms(
        Molecule mol, Predicate<MolAtom> toRemove
    ) {
        // A bond count of zero also counts, so isolated atoms that match the predicate are removed
        // too.
        Predicate<MolAtom> terminalAtomToRemove = 
            atom -> atom.getBondCount() <= 1 && toRemove.test(atom);
        Queue<MolAtom> atomsToRemove = mol.atoms().stream()
            .filter(terminalAtomToRemove)
            .collect(Collectors.toCollection(ArrayDeque::new));
        while (!atomsToRemove.isEmpty()) {
            MolAtom atom = atomsToRemove.remove();
            // The single neighbour is captured before removal; once the atom is gone, that
            // neighbour may have become terminal, so it is tested and queued.
            MolAtom ligand = (atom.getBondCount() > 0)
                ? atom.getLigand(0)
                : null;
            mol.removeAtom(atom);
            if (ligand != null && terminalAtomToRemove.test(ligand)) {
                atomsToRemove.add(ligand);
            }
        }
    }
    
    private static int getAttachmentCount(Molecule mol) {
        return MoleculeUtils.getAttachmentAtomCount(mol);
    }
    
    /**
     * Adds one new atom of type 138 for each order from 1 to attachmentCount that is missing: with
     * attachmentCount 3 and orders 1 and 3 present, one atom with order 2 is added. The array has
     * attachmentCount + 1 slots so orders index it directly.
     */
    private void ensureAttachmentPoints(Molecule newCore) {
        List<MolAtom> attAtoms = MoleculeUtils.collectAttachmentAtoms(newCore);
        if (attAtoms.size() < attachmentCount) {
            boolean[] attAtomsPresent = new boolean[attachmentCount + 1];
            for (MolAtom attAtom : attAtoms) {
                attAtomsPresent[attAtom.getRgroupAttachmentPointOrder()] = true;
            }
            
            for (int order = 1; order <= attachmentCount; ++order) {
                if (!attAtomsPresent[order]) {
                    MolAtom atom = new MolAtom(138);
                    atom.setRgroupAttachmentPointOrder(order);
                    newCore.add(atom);
                }
            }
        }
    }
    
    /**
     * Each member plus mol is checked against the core in turn. Any conflict removes the
     * conflicting atoms and restarts from the first molecule with a fresh reference model, because
     * pruning can break earlier matches.
     */
    private boolean convertToCompatibleCore(
        Molecule transformedCore, Molecule transformedMol
    ) {
        if (transformedCore.getAtomCount() < minCoreSize) {
            return false;
        }
        // Attachments are topped up and terminal list atoms removed before checking, so the check
        // sees the shape that is returned.
        ensureAttachmentPoints(transformedCore);
        removeTerminalListAtoms(transformedCore);
        
        // Copied, so appending mol leaves transformedMols untouched.
        List<Molecule> targetMolecules = new ArrayList<>(transformedMols);
        targetMolecules.add(transformedMol);
        int current = 0;
        Optional<DecompositionModel> refDecompModel
            = DecompositionChecker.findFeasibleDecompositionModel(
                transformedCore, 
                targetMolecules.get(0)
            );
        while (current < targetMolecules.size()) {
            Molecule targetMol = targetMolecules.get(current);
            
            Optional<Set<Integer>> conflictingAtoms
                = DecompositionChecker.findConflictingAtoms(
                    transformedCore, 
                    targetMol,
                    refDecompModel.orElse(null)
                );
            // An absent result means the core cannot decompose this molecule at all, which pruning
            // cannot repair.
            if (!conflictingAtoms.isPresent()) {
                return false;
            }
            
            if (conflictingAtoms.get().isEmpty()) {
                ++current;
            } else {
                removeConflictingAtoms(
                    transformedCore,
                    conflictingAtoms.get()
                );
                removeTerminalListAtoms(transformedCore);
                
                // Stops as soon as pruning drops the core below the size or attachment minimum.
                if (transformedCore.getAtomCount() < minCoreSize
                    || MoleculeUtils.getAttachmentAtomCount(transformedCore)
                        < attachmentCount
                ) {
                    return false;
                }
                
                current = 0; // re-check from the beginning
                refDecompModel
                    = DecompositionChecker.findFeasibleDecompositionModel(
                        transformedCore, 
                        targetMolecules.get(0)
                    );
            }
        }
        
        // Pruning can split the core; only the component with the most atoms is kept, and a tie
        // goes to the lowest component id.
        keepLargestComponent(transformedCore);
        
        context.removeDummyBonds(transformedCore);
        
        return true;
    }
    
    /**
     * Widens the conflict set with the partners of conflicting atoms across double and triple
     * bonds, then removes atoms from the highest index down so lower indices stay valid. If a ring
     * atom was removed, ring remnants are cleared.
     */
    private static void removeConflictingAtoms(
        Molecule transformedCore, Set<Integer> conflictingAtoms
    ) {
        Set<Integer> atomsToRemove = new HashSet<>(conflictingAtoms);
        
        int count = transformedCore.getAtomCount();
        for (int i = 0; i < count; ++i) {
            if (atomsToRemove.contains(i)) {
                MolAtom atom = transformedCore.getAtom(i);
                for (MolBond bond : atom.bonds()) {
                    if (bond.getType() == MolBond.DOUBLE
                        || bond.getType() == MolBond.TRIPLE
                    ) {
                        atomsToRemove.add(
                            transformedCore.indexOf(
                                bond.getOtherAtom(atom)
                            )
                        );
                    }
                }
            }
        }
        
        // Ring membership is recorded before removal so removeBrokenRings can tell which atoms
        // lost their ring.
        Set<MolAtom> origRingAtoms = getRingAtoms(transformedCore);
        boolean ringAtomRemoved = false;
        int[] atomIndices = Ints.toArray(atomsToRemove);
        Arrays.sort(atomIndices);
        for (int i = atomIndices.length - 1; i >= 0; --i) {
            int idx = atomIndices[i];
            if (origRingAtoms.contains(transformedCore.getAtom(idx))) {
                ringAtomRemoved = true;
            }
            transformedCore.removeAtom(idx);
        }
        if (ringAtomRemoved) {
            removeBrokenRings(transformedCore, origRingAtoms);
        }
    }
    
    private static void keepLargestComponent(Molecule mol) {
        // getFragIds gives each atom's component index; counting them per component finds the
        // largest, and atoms are removed from the end so earlier indices remain valid.
        int compCount = mol.getFragCount(0);
        if (compCount > 1) {
            int[] compIds = mol.getFragIds(0);
            int[] compSize = new int[compCount];
            for (int c : compIds) {
                ++compSize[c];
            }
            int largestCompId
                = Ints.indexOf(compSize, Ints.max(compSize));
            for (int i = compIds.length - 1; i >= 0; --i) {
                if (compIds[i] != largestCompId) {
                    mol.removeAtom(i);
                }
            } 
        }
    }
    
    /**
     * Removes atoms that were ring atoms before pruning but no longer are, such as the five left
     * after one atom of a six-membered ring is deleted; atoms already gone are skipped through
     * indexOf.
     */
    private static void removeBrokenRings(
        Molecule mol,
        Set<MolAtom> origRingAtoms
    ) {
        Set<MolAtom> ringAtoms = getRingAtoms(mol);
        for (MolAtom atom : origRingAtoms) {
            if (!ringAtoms.contains(atom) && mol.indexOf(atom) != -1) {
                mol.removeAtom(atom);
            }
        }
    }
    
    private static Set<MolAtom> getRingAtoms(Molecule mol) {
        // Classifies afresh on every call, because the molecule may have changed since the last
        // one.
        BondClassifier classifier = new BondClassifier();
        classifier.classify(mol);
        Set<MolAtom> result = new HashSet<>();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            if (classifier.isRingAtom(i)) {
                result.add(mol.getAtom(i));
            }
        }
        return result;
    }
    
    /**
     * Returns the RGroup context.
     * @return The RGroup context
     */
    @Override
    RgroupContext getRgroupContext() {
        return context;
    }
    
    /**
     * Both option sets turn off atom type matching and order sensitivity on top of the defaults;
     * ringsOnly also installs the custom bond matcher.
     */
    private static McsSearchOptions initFuzzyMcsOptions(boolean ringsOnly) {
        McsSearchOptions.Builder builder
            = new McsSearchOptions.Builder(ComposerUtils.DEFAULT_MCS_OPTIONS);
        builder.atomTypeMatching(false);
        if (ringsOnly) {
            builder.customMatching(CustomFuzzyMatcher::new);
        }
        builder.orderSensitive(false);
        return builder.build();            
    }
    
    /**
     * Any atom pair matches; a bond pair matches when its end atoms have the same atomic numbers
     * in either direction, or when both bonds are ring bonds, so ring positions can align across
     * different elements.
     */
    private static class CustomFuzzyMatcher implements CustomMatcher {
        private final Molecule query;
        private final Molecule target;
        private final BondClassifier queryClassifier;
        private final BondClassifier targetClassifier;
        
        CustomFuzzyMatcher(Molecule query, Molecule target) {
            this.query = query;
            this.target = target;
            this.queryClassifier = new BondClassifier(query);
            this.targetClassifier = new BondClassifier(target);
        }
        
        @Override
        public boolean match(MolAtom queryAtom, MolAtom targetAtom) {
            return true;
        }
        
        @Override
        public boolean match(MolBond queryBond, MolBond targetBond) {
            int qat1 = queryBond.getAtom1().getAtno();
            int qat2 = queryBond.getAtom2().getAtno();
            int tat1 = targetBond.getAtom1().getAtno();
            int tat2 = targetBond.getAtom2().getAtno();
            if ((qat1 == tat1 && qat2 == tat2)
                || (qat1 == tat2 && qat2 == tat1)
            ) {
                return true;
            }
            
            // Atom indices are needed because each classifier was built for its own molecule and
            // is queried by position.
            final int qa1 = query.indexOf(queryBond.getAtom1());
            final int qa2 = query.indexOf(queryBond.getAtom2());
            final int ta1 = target.indexOf(targetBond.getAtom1());
            final int ta2 = target.indexOf(targetBond.getAtom2());
            return queryClassifier.isRingBond(qa1, qa2)
                && targetClassifier.isRingBond(ta1, ta2);
        }
        
    }
    
}

/*
 * Turns a collection of molecules into Markush fragment models. The input molecules are
 * standardized and clustered, with a scaffold cluster first when a non-empty scaffold is given.
 * Each cluster's molecules are decomposed against its core and fused into fragment models.
 * Fragment lists of R-groups can then be re-clustered into nested or refined groups, a list-atom
 * heuristic can merge similar fragments, and every result is standardized and laid out in 2D. One
 * counter, nextRgroupId, hands out R-group ids across all these phases so they never clash, and
 * assignmentMap records which top-level molecules each model encodes. process must run before
 * getResults or getBestResultIndex, because results is null until then.
 */
package com.beldetia.markush.composer;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.clean.fixers.Fixer2D;
import beldetia.core.calculations.BondClassifier;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.monitoring.ProgressMonitorSupport;
import com.beldetia.markush.standardizer.ConvertListAtomsToRgroupsAction;
import com.beldetia.markush.standardizer.ExpandTrivialRgroupsAction;
import com.beldetia.markush.standardizer.GeneralizeWithHomologyGroupsAction;
import com.beldetia.markush.standardizer.MarkushDearomatizerAction;
import com.beldetia.markush.standardizer.MarkushStandardizer;
import com.beldetia.markush.standardizer.MarkushStandardizerAction;
import com.beldetia.markush.standardizer.MarkushStandardizerUtils;
import com.beldetia.markush.standardizer.MergeDuplicateRgroupsAction;
import com.beldetia.markush.standardizer.MergeSymmetricRgroupsAction;
import com.beldetia.markush.standardizer.RemoveDuplicateFragmentsAction;
import com.beldetia.markush.standardizer.RemoveUnusedRgroupsAction;
import com.beldetia.markush.standardizer.ReorderFragmentsAction;
import com.beldetia.markush.standardizer.ReorderRgroupsAction;
import com.beldetia.markush.standardizer.StandardizeSimpleFragmentsAction;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.markush.util.StreamUtils;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Transforms a collection of unique molecules into a set of Markush forms. Optionally accepts an initial scaffold which
 * can be used as a starting point for the composition process.
 */
public final class MarkushComposerMain extends ProgressMonitorSupport {

    /**
     * Holds the molecules built from the constructor argument; composeMarkushStructures
     * standardizes their entries in place before clustering.
     */
    private final List<Molecule> inputMolecules;

    private final MarkushComposerOptions options;

    /**
     * Raw scaffold as passed in; it may be null, and it decides hasValidScaffold and the first
     * free R-group id.
     */
    private final Molecule scaffold;

    /**
     * Seeds the scaffold cluster and receives the protection marks when the scaffold is valid.
     */
    private final Molecule standardizedScaffold;

    /**
     * Built once in the constructor and applied to every result in standardizeResults.
     */
    private final List<MarkushStandardizerAction> standardizerActions;

    /**
     * Next unused R-group id. It starts one above the scaffold's highest R-group number, and every
     * new R-atom, split site or filtered group takes its id from here, so ids stay unique across
     * all results and nested groups.
     */
    private int nextRgroupId;

    /**
     * Stays null until composeMarkushStructures assigns the composed models.
     */
    private List<ComposerFragmentModel> results;

    /**
     * Maps a fragment model to the list of molecules that it encodes.
     */
    private final Map<FragmentModel, List<Molecule>> assignmentMap;

    /**
     * @param molecules molecules to be transformed into compact Markush forms
     * @param options options of the composer algorithm
     */
    public MarkushComposerMain(Collection<Molecule> molecules, MarkushComposerOptions options) {
        // A null scaffold makes hasValidScaffold false, so no scaffold cluster is seeded and the
        // R-group refinement phase always runs.
        this(molecules, options, null);
    }

    /**
     * @param molecules molecules to be transformed into compact Markush forms
     * @param options options of the composer algorithm
     * @param scaffold scaffold to start the composition
     */
    public MarkushComposerMain(Collection<Molecule> molecules, MarkushComposerOptions options, Molecule scaffold) {
        LicenseHandler.getInstance().checkLicense("Markush Composer");
        this.options = options;
        this.scaffold = scaffold;
        this.standardizedScaffold = ComposerUtils.standardizeScaffold(scaffold);
        this.inputMolecules = MoleculeUtils.cloneMolecules(molecules);
        // Must come after standardizedScaffold and options are assigned, because building the
        // actions reads options and marks the standardized scaffold protected.
        standardizerActions = initStandardizerActions();
        // Needs scaffold already assigned, since the starting id is derived from its R-atoms.
        initNextRgroupId();
        results = null;
        assignmentMap = new HashMap<>();
    }

    /**
     * Example: a scaffold with R1 and R3 gives max 3, so the counter starts at 4; no scaffold, or
     * a scaffold without R-atoms, gives 0 and the counter starts at 1.
     */
    private void initNextRgroupId() {
        nextRgroupId = 0;
        if (hasValidScaffold()) {
            nextRgroupId = MoleculeUtils.collectRatoms(scaffold).stream()
                    .mapToInt(MolAtom::getRgroup)
                    .max()
                    .orElse(0);
        }
        nextRgroupId++;
    }

    /**
     * Post-increment returns the current id and advances the counter, so with the example above
     * the first call yields 4 and the next yields 5.
     */
    private int nextRgroupId() {
        return nextRgroupId++;
    }

    /**
     * A null or atom-less scaffold is treated the same as no scaffold.
     */
    private boolean hasValidScaffold() {
        return scaffold != null && !scaffold.isEmpty();
    }

    @Override
    protected void process() {
        composeMarkushStructures();
    }

    /**
     * @return returns all results of the composition process
     */
    public List<RgMolecule> getResults() {
        // Precondition: process has run, otherwise results is null and the loop fails.
        List<RgMolecule> list = new ArrayList<>();
        for (FragmentModel model : results) {
            RgMolecule markush = model.getMarkush();
            // Valence is re-evaluated on each Markush before it is handed out.
            markush.valenceCheck();
            list.add(markush);
        }
        return list;
    }

    /**
     * @return the index of the result that represents the largest number of compounds
     */
    public int getBestResultIndex() {
        // Compares how many molecules assignmentMap recorded for each result. The strict
        // comparison keeps the earlier index on ties, so sizes [3, 5, 5] give index 1. An empty or
        // single-element result list gives 0.
        int best = 0;
        for (int i = 1; i < results.size(); i++) {
            if (assignmentMap.get(results.get(i)).size() > assignmentMap.get(results.get(best)).size()) {
                best = i;
            }
        }
        return best;
    }

    /**
     * The list order is the order in which the actions are handed to each MarkushStandardizer.
     * Duplicate handling adds exactly one of two actions: merging duplicate R-groups when enabled,
     * otherwise only removing duplicate fragments. The two reorder actions always come last.
     */
    private List<MarkushStandardizerAction> initStandardizerActions() {
        if (hasValidScaffold()) {
            // Protecting the scaffold is a side effect of building the actions and happens once,
            // during construction.
            protectScaffold();
        }
        List<MarkushStandardizerAction> actions = new ArrayList<>();
        actions.add(new RemoveUnusedRgroupsAction());
        actions.add(new ExpandTrivialRgroupsAction());
        if (options.getMergeSymmetricRgroups().isEnabled()) {
            actions.add(new MergeSymmetricRgroupsAction(false));
        }
        if (options.getGeneralizeWithHomologyGroups().isEnabled()) {
            actions.add(new GeneralizeWithHomologyGroupsAction());
        }
        actions.add(new MarkushDearomatizerAction());
        // When list atoms are not supported in the output, any list atoms are turned into R-groups
        // instead.
        if (options.getListAtomSupport().isDisabled()) {
            actions.add(new ConvertListAtomsToRgroupsAction());
        }
        actions.add(new StandardizeSimpleFragmentsAction());
        if (options.getMergeDuplicateRgroups().isEnabled()) {
            actions.add(new MergeDuplicateRgroupsAction());
        } else {
            actions.add(new RemoveDuplicateFragmentsAction());
        }
        actions.add(new ReorderFragmentsAction());
        actions.add(new ReorderRgroupsAction());
        return actions;
    }

    /**
     * Marks both the scaffold molecule and each of its atoms; standardizeResults clears the marks
     * on each result with unmark after standardization.
     */
    private void protectScaffold() {
        MarkushStandardizerUtils.markProtected(standardizedScaffold);
        for (MolAtom atom : standardizedScaffold.atoms()) {
            MarkushStandardizerUtils.markProtected(atom);
        }
    }

    /**
     * Phases run in a fixed order: clustering needs standardized inputs, nested composition needs
     * results, and standardization comes last so it sees every change made before it.
     */
    private void composeMarkushStructures() {
        progressMonitor.startPhase("Markush Composer: Initializing", 0);
        standardizeInputMolecules();

        progressMonitor.startPhase("Markush Composer: Clustering molecules", inputMolecules.size());
        // The empty context marks top-level clustering, which is the only level that seeds the
        // scaffold cluster and advances progress per molecule.
        List<Cluster> clusters = calculateClusters(inputMolecules, RgroupContext.EMPTY);
        progressMonitor.startPhase("Markush Composer: Processing molecules", inputMolecules.size());
        results = compose(clusters);
        // Without nested R-groups but also without a scaffold, the same pass still runs as a
        // refinement. In that mode composeNestedRgroups only accepts a rewrite that yields a
        // single cluster and a single model.
        if (options.isNestedRgroupEnabled() || !hasValidScaffold()) {
            String msg = options.isNestedRgroupEnabled() ?
                "Markush Composer: Constructing nested R-groups" :
                "Markush Composer: Refining R-groups";
            // The phase length is the sum of R-group counts, matching the steps
            // composeNestedRgroups takes for the ids that existed before the pass.
            progressMonitor.startPhase(msg, getTotalRgroupCount());
            results.forEach(this::composeNestedRgroups);
        }

        // The heuristic runs when list atoms are allowed or nested R-groups are enabled.
        if (options.getListAtomSupport().isEnabled() || options.isNestedRgroupEnabled()) {
            progressMonitor.startPhase("Markush Composer: Merging similar fragments", 0);
            performListAtomHeuristic();
        }

        progressMonitor.startPhase("Markush Composer: Standardizing results", 0);
        standardizeResults();
    }

    /**
     * Only called when stereo is not supported; it walks every molecule that each fragment model
     * yields.
     */
    private void removeStereoFromResults() {
        for (FragmentModel fragModel : results) {
            fragModel.forEach(this::removeStereo);
        }
    }

    private void removeStereo(Molecule mol) {
        for (MolBond bond : mol.bonds()) {
            // Clears the bond flag bits selected by the mask on each bond.
            bond.setFlags(0, 48);
        }
        mol.setAbsStereo(false);
    }

    private void standardizeInputMolecules() {
        inputMolecules.forEach(ComposerUtils::standardizeInputMol);
    }

    private List<Cluster> calculateClusters(List<Molecule> molecules, RgroupContext context) {
        List<Cluster> clusters = new ArrayList<>();
        // The loop below visits a sorted copy of molecules, so the caller's list keeps its order.
        List<Molecule> sortedMolecules = new ArrayList<>(molecules);
        sortMolecules(sortedMolecules);
        // Only top-level clustering starts with the scaffold cluster, so every top-level molecule
        // may be assigned to it first.
        if (context.isEmpty() && hasValidScaffold()) {
            clusters.add(new ScaffoldCluster(options, standardizedScaffold));
        }
        for (Molecule mol : sortedMolecules) {
            // Each molecule goes to the highest-scoring cluster that accepts it; otherwise it
            // founds a new cluster. Processing order therefore affects which clusters exist.
            Optional<Cluster.ClusterAssignment> bestAssignment = findBestClusterAssignment(clusters, mol);
            if (bestAssignment.isPresent()) {
                // Running the assignment commits the molecule to the chosen cluster.
                bestAssignment.get().run();
            } else {
                clusters.add(new ComposerCluster(mol, options, context));
            }
            // Nested calls skip progress steps, because the clustering phase counted only the
            // input molecules.
            if (context.isEmpty()) {
                progressMonitor.nextStep();
            }
        }
        return clusters;
    }

    /**
     * Clusters that cannot take the molecule produce no assignment and drop out. With no
     * candidates the result is empty.
     */
    private Optional<Cluster.ClusterAssignment> findBestClusterAssignment(List<Cluster> clusters, Molecule mol) {
        return clusters.stream()
                .map(cl -> cl.assign(mol))
                .flatMap(StreamUtils::of)
                .max(Comparator.comparing(Cluster.ClusterAssignment::getScore));
    }

    /**
     * The sort key puts the ring bond count in the high 32 bits and the list index in the low 32
     * bits, so molecules sort by ascending ring bond count and keep their list order within equal
     * counts. Example: index 2 with 6 ring bonds gives (6 << 32) | 2.
     */
    private static void sortMolecules(List<Molecule> molecules) {
        for (int i = 0; i < molecules.size(); i++) {
            Molecule mol = molecules.get(i);
            ComposerUtils.setSortKey(mol, ((long) BondClassifier.getRingBondCount(mol) << 32) | i);
        }
        molecules.sort(Comparator.comparing(ComposerUtils::getSortKey));
    }

    /**
     * Flattens the per-cluster model lists, keeping cluster order.
     */
    private List<ComposerFragmentModel> compose(List<Cluster> clusters) {
        return clusters.stream()
                .map(this::compose)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Runs composition on cluster and handles individual molecules.
     */
    private List<ComposerFragmentModel> compose(Cluster cluster) {
        // A lone molecule with no predefined R-groups becomes its own model without any
        // decomposition.
        if (cluster.size() == 1 && !cluster.hasPredefinedRgroups()) {
            Molecule mol = cluster.getMolecules().get(0);
            ComposerFragmentModel fragModel = new ComposerFragmentModel(mol);
            processNextMol(cluster, mol, fragModel);
            return Collections.singletonList(fragModel);
        }
        List<ComposerFragmentModel> fragModels = new ArrayList<>();
        Set<ComposerFragmentModel> usedFragModels = new HashSet<>();
        List<Molecule> skippedMolecules = new ArrayList<>();
        // Molecules with fewer feasible core hits come first, so the less ambiguous decompositions
        // shape the models before the ambiguous ones are matched.
        List<Molecule> molecules = sortClusterMolecules(cluster);
        if (cluster.hasPredefinedRgroups()) {
            // The predefined model is seeded first so molecules can be assigned to its existing
            // R-groups.
            fragModels.add(cluster.createFragmentModel());
        }
        for (Molecule mol : molecules) {
            List<DecompositionModel> decompModels = calculateDecompModels(cluster, mol);
            // A molecule that the core cannot match is set aside and later becomes a standalone
            // model, after the R-group difference and position variation steps.
            if (decompModels.isEmpty()) {
                skippedMolecules.add(mol);
                continue;
            }
            DecompositionAssignment assignment = findBestAssignment(fragModels, decompModels);
            // When no existing model takes any decomposition, a new model is built from the first
            // decomposition.
            if (assignment == null) {
                assignment = DecompositionAssignment.createFragmentModel(cluster.getCore(), decompModels.get(0), options);
                fragModels.add(assignment.getFragmentModel());
            }
            // Fusing updates the model's scaffold, fragments and core atom instances before the
            // molecule is recorded against it.
            fuseDecompModelIntoFragModel(cluster.getCore(), assignment);
            ComposerFragmentModel fragModel = assignment.getFragmentModel();
            usedFragModels.add(fragModel);
            processNextMol(cluster, mol, fragModel);
        }

        // Only return those fragment models where we were able to decompose something
        fragModels.retainAll(usedFragModels);

        // Runs only on models that received molecules, because each one relies on the core atom
        // instances recorded during fusion.
        fragModels.forEach(fragModel -> handleRgroupDifferences(cluster, fragModel));
        if (options.getPositionVariationSupport().isEnabled()) {
            fragModels.forEach(fragModel -> PositionVariationHeuristic.run(fragModel, options));
        }

        // Skipped molecules are appended after the decomposed models, each as its own model.
        for (Molecule mol : skippedMolecules) {
            ComposerFragmentModel fragModel = new ComposerFragmentModel(mol);
            fragModels.add(fragModel);
            processNextMol(cluster, mol, fragModel);
        }
        return fragModels;
    }

    /**
     * Tries every model and decomposition pair and keeps the first feasible pair with the strictly
     * highest score. Returns null when nothing is feasible, including when fragModels is empty.
     */
    private DecompositionAssignment findBestAssignment(
        List<ComposerFragmentModel> fragModels,
        List<DecompositionModel> decompModels) {
        DecompositionAssignment bestAssignment = null;
        long bestScore = Long.MIN_VALUE;
        for (ComposerFragmentModel fragModel : fragModels) {
            for (DecompositionModel decompModel : decompModels) {
                DecompositionAssignment assignment = DecompositionAssignment.assign(decompModel, fragModel, options);
                if (assignment.isFeasible() && assignment.getAssignmentScore() > bestScore) {
                    bestAssignment = assignment;
                    bestScore = assignment.getAssignmentScore();
                }
            }
        }
        return bestAssignment;
    }

    /**
     * Uses the same high/low packing as sortMolecules, with the number of feasible hits of the
     * core in place of the ring bond count. The key overwrites any earlier sort key on the
     * molecule.
     */
    private List<Molecule> sortClusterMolecules(Cluster cluster) {
        List<Molecule> result = new ArrayList<>(cluster.getMolecules());
        for (int i = 0; i < result.size(); i++) {
            Molecule mol = result.get(i);
            int hitCount = DecompositionChecker.findFeasibleHits(cluster.getCore(), mol).size();
            ComposerUtils.setSortKey(mol, (((long) hitCount) << 32) | i);
        }
        result.sort(Comparator.comparing(ComposerUtils::getSortKey));
        return result;
    }

    /**
     * Only top-level clusters feed assignmentMap and progress, so molecules handled during nested
     * composition do not count as encoded input molecules.
     */
    private void processNextMol(Cluster cluster, Molecule mol, FragmentModel fragModel) {
        if (cluster.isTopLevel()) {
            List<Molecule> list = assignmentMap.computeIfAbsent(fragModel, k -> new ArrayList<>());
            list.add(mol);
            progressMonitor.nextStep();
        }
    }

    /**
     * Both core and molecule are transformed by the cluster's R-group context before matching.
     * Each feasible hit becomes one decomposition model that still refers to the untransformed
     * molecule.
     */
    private List<DecompositionModel> calculateDecompModels(Cluster cluster, Molecule mol) {
        RgroupContext context = cluster.getRgroupContext();
        Molecule trCore = context.transform(cluster.getCore());
        Molecule trMol = context.transform(mol);
        List<DecompositionModel> decompModels = new ArrayList<>();
        for (int[] hit : DecompositionChecker.findFeasibleHits(trCore, trMol)) {
            decompModels.add(new DecompositionModel(mol, hit));
        }
        return decompModels;
    }

    /**
     * Fragments already paired with an R-atom keep that atom's id, and unmatched fragments get new
     * R-atoms with fresh ids on the scaffold. Ids are attached to the core atom instances before
     * the fragments and instances are recorded in the model, so the recorded instances carry the
     * ids that handleRgroupDifferences later compares.
     */
    void fuseDecompModelIntoFragModel(Molecule core, DecompositionAssignment assignment) {
        ComposerFragmentModel fragModel = assignment.getFragmentModel();
        DecompositionModel decompModel = assignment.getDecompositionModel();
        Map<Integer, DecompositionFragment> newFragments = new HashMap<>();
        assignment.getAssignmentMap().forEach((fragment, ratom) -> {
            newFragments.put(ratom.getRgroup(), fragment);
        });
        assignment.getUnmatchedFragments().forEach(fragment -> {
            // A fresh id is drawn for each unmatched fragment, so two unmatched fragments never
            // share an R-group.
            int rgId = nextRgroupId();
            addNewRatom(fragModel.getScaffold(), rgId, fragment);
            newFragments.put(rgId, fragment);
        });
        newFragments.forEach((rgId, fragment) -> {
            decompModel.getCoreAtomInstances(fragment)
                    .forEach(instance -> instance.attachRgroup(rgId));
        });
        newFragments.forEach((rgId, fragment) -> {
            Molecule mol = fragModel.addUniqueFragment(rgId, fragment.getMol());
            addCoreAtomInformation(fragModel, decompModel, fragment, mol);
        });
        addCoreAtomInformation(fragModel, decompModel, core);
        if (options.getPositionVariationSupport().isEnabled()) {
            // Records which R-group ids this molecule used together, for the position variation
            // heuristic.
            fragModel.addRgroupUsage(new RgroupUsage(newFragments.keySet()));
        }
    }

    /**
     * Bonds the new R-atom to every attachment position with that attachment's bond type; only the
     * first attachment decides its placement. Example: attachments at core atoms 4 and 7 give two
     * bonds, with the R-atom placed next to atom 4.
     */
    private static void addNewRatom(Molecule core, int rgroupId, DecompositionFragment fragment) {
        MolAtom newRatom = new MolAtom(MolAtom.RGROUP);
        core.add(newRatom);
        newRatom.setRgroup(rgroupId);
        int cnt = fragment.getAttachmentCount();
        for (int j = 0; j < cnt; j++) {
            int attPos = fragment.getAttachmentPosition(j);
            int bondType = fragment.getAttachmentBondType(j);
            MolBond bond = new MolBond(newRatom, core.getAtom(attPos), bondType);
            core.add(bond);
            if (j == 0) {
                CleanUtil.setBestLigandPosition(core.getAtom(attPos), newRatom);
            }
        }
    }

    /**
     * Keyed by core atom index, which handleRgroupDifferences later uses to look the instances up.
     */
    private static void addCoreAtomInformation(ComposerFragmentModel fragModel, DecompositionModel decompModel, Molecule core) {
        int count = core.getAtomCount();
        for (int i = 0; i < count; i++) {
            fragModel.addCoreAtomInstance(i, decompModel.getCoreAtomInstance(i));
        }
    }

    /**
     * Keyed by the fragment molecule as stored in the model, the key that createFilteredRgroup
     * looks up.
     */
    private void addCoreAtomInformation(ComposerFragmentModel fragModel, DecompositionModel decompModel, DecompositionFragment fragment, Molecule fragmentMol) {
        decompModel.getCoreAtomInstances(fragment)
                .forEach(instance -> fragModel.addCoreAtomInstance(fragmentMol, instance));
    }

    /**
     * Only sites where the molecules produced more than one distinct instance need work. Removals
     * are collected and applied after the loop, so scaffold indices read through getAtom(index)
     * stay aligned with core indices during the loop.
     */
    private void handleRgroupDifferences(Cluster cluster, ComposerFragmentModel fragModel) {
        List<MolAtom> atomsToRemove = new ArrayList<>();
        int atomCount = cluster.getCore().getAtomCount();
        for (int index = 0; index < atomCount; index++) {
            Set<CoreAtomInstance> instances = fragModel.getCoreAtomInstances(index);
            if (instances.size() <= 1) {
                continue;
            }
            // Union of the R-group ids attached at this site across all instances.
            Set<Integer> allAttachedRgroups = instances.stream()
                    .map(CoreAtomInstance::getAttachedRgroups)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            boolean solvedWithHydrogens = handleRgroupDifferencesWithHydrogens(fragModel, instances, allAttachedRgroups);
            if (!solvedWithHydrogens) {
                MolAtom coreAtom = fragModel.getScaffold().getAtom(index);
                // When hydrogens cannot explain the difference, the site becomes a new R-group
                // whose fragments carry the optional R-atoms, so those ligands are removed from
                // the scaffold afterwards.
                handleRgroupDifferencesWithSplitting(fragModel, instances, coreAtom, allAttachedRgroups);
                atomsToRemove.addAll(collectOptionalRatomLigands(coreAtom, allAttachedRgroups));
            }
        }
        atomsToRemove.forEach(fragModel.getScaffold()::removeAtom);
        // if predefined rgroups have been added to a cluster, check for empty rgroups.
        if (cluster.hasPredefinedRgroups()) {
            // Predefined R-groups may end up with no fragments at all.
            handleEmptyRgroups(fragModel);
        }
    }

    /**
     * Each instance may lack some of the union's R-groups only if it has at least as many implicit
     * hydrogens. Example: union {1, 2} and an instance with {1} and one implicit H leaves {2}
     * missing, and 1 ≤ 1 passes; with no implicit H it fails. Every missing group must also sit on
     * a single-bonded scaffold R-atom. Returning false at any check leaves the model unchanged.
     */
    private boolean handleRgroupDifferencesWithHydrogens(ComposerFragmentModel fragModel,
                                                         Set<CoreAtomInstance> instances,
                                                         Set<Integer> allAttachedRgroups) {
        Set<Integer> allMissingRgroups = new HashSet<>();
        for (CoreAtomInstance instance : instances) {
            Set<Integer> missingRgroups = Sets.difference(allAttachedRgroups, instance.getAttachedRgroups());
            if (missingRgroups.size() > instance.getImplicitHCount()) {
                return false;
            }
            allMissingRgroups.addAll(missingRgroups);
        }
        if (!allMissingRgroups.stream().allMatch(rgId -> isHydrogenizableRgroup(fragModel, rgId))) {
            return false;
        }
        // Adds a hydrogen fragment to each missing R-group, so that leaving it out encodes the
        // instances that had a hydrogen there.
        allMissingRgroups.forEach(rgId -> fragModel.addUniqueFragment(rgId, FragmentModelUtils.createHydrogenFragment(true)));
        return true;
    }

    /**
     * Turns the core atom into an R-atom with a new id and builds one fragment per instance: a
     * centre atom of the instance's element at the core position with the instance's implicit
     * hydrogens. Example: a site bonded to a ring atom and optional R2, where only instance A had
     * R2, gives A a centre with attachment 1 plus a nested filtered R2, and B a centre with
     * attachment 1 only.
     */
    private void handleRgroupDifferencesWithSplitting(ComposerFragmentModel fragModel,
                                                      Set<CoreAtomInstance> instances,
                                                      MolAtom coreAtom,
                                                      Set<Integer> allAttachedRgroups) {
        int newRgroupId = nextRgroupId();
        MolAtom ratom = new MolAtom(MolAtom.RGROUP);
        ratom.setRgroup(newRgroupId);
        coreAtom.set(ratom);

        for (CoreAtomInstance instance : instances) {
            Molecule fragment = new Molecule();
            MolAtom fragmentCenterAtom = new MolAtom(instance.getAtomicNumber());
            fragmentCenterAtom.setXYZ(coreAtom.getX(), coreAtom.getY(), coreAtom.getZ());
            fragment.add(fragmentCenterAtom);
            int attachmentOrder = 1;
            int ligandCount = coreAtom.getBondCount();
            for (int i = 0; i < ligandCount; i++) {
                MolAtom ligand = coreAtom.getLigand(i);
                // An optional R-atom ligand is copied into the fragment only for instances that
                // actually had it attached.
                if (isOptionalRatomLigand(ligand, allAttachedRgroups)) {
                    if (instance.getAttachedRgroups().contains(ligand.getRgroup())) {
                        int nestedRgroupId = createFilteredRgroup(fragModel, ligand.getRgroup(), instance);
                        MolAtom ligandInFragment = new MolAtom(MolAtom.RGROUP);
                        ligandInFragment.setRgroup(nestedRgroupId);
                        ligandInFragment.setXYZ(ligand.getX(), ligand.getY(), ligand.getZ());
                        fragment.add(ligandInFragment);
                        fragment.add(new MolBond(fragmentCenterAtom, ligandInFragment, coreAtom.getBond(i).getType()));
                    }
                } else {
                    // Attachment numbers count only the non-optional ligands in ligand order, so
                    // every instance's fragment gets the same numbering.
                    MolAtom attachmentPoint = fragmentCenterAtom.addRgroupAttachmentPoint(attachmentOrder, coreAtom.getBond(i).getType());
                    attachmentPoint.setXYZ(ligand.getX(), ligand.getY(), ligand.getZ());
                    attachmentOrder++;
                }
            }
            fragmentCenterAtom.setImplicitHcount(instance.getImplicitHCount());
            fragment.valenceCheck();
            fragModel.addUniqueFragment(newRgroupId, fragment);
        }
    }

    private List<MolAtom> collectOptionalRatomLigands(MolAtom coreAtom, Set<Integer> allAttachedRgroups) {
        return coreAtom.ligands().stream()
                .filter(ligand -> isOptionalRatomLigand(ligand, allAttachedRgroups))
                .collect(Collectors.toList());
    }

    /**
     * An optional ligand is an R-atom with exactly one bond of an acceptable type whose id was
     * attached at this site.
     */
    private boolean isOptionalRatomLigand(MolAtom ligand, Set<Integer> allAttachedRgroups) {
        return ligand.getAtno() == MolAtom.RGROUP &&
                ligand.getBondCount() == 1 &&
                DecompositionChecker.isAcceptableBondTypeForOptionalRgroup(ligand.getBond(0).getType()) &&
                allAttachedRgroups.contains(ligand.getRgroup());
    }

    /**
     * Uses the first scaffold R-atom carrying the id; returns false when the id is absent from the
     * scaffold.
     */
    private static boolean isHydrogenizableRgroup(ComposerFragmentModel fragModel, int rgId) {
        for (MolAtom atom : fragModel.getScaffold().atoms()) {
            if (atom.getAtno() == MolAtom.RGROUP && atom.getRgroup() == rgId) {
                return isHydrogenizableRatom(atom);
            }
        }
        return false;
    }

    private static boolean isHydrogenizableRatom(MolAtom atom) {
        return atom.getAtno() == MolAtom.RGROUP && atom.getBondCount() == 1 && atom.getBond(0).getType() == 1;
    }

    /**
     * Given a list of fragments associated with an rgroup of a fragment model and a core atom site instance, the method
     * creates a filtered copy of the rgroup that matches the core atom.
     *
     * @param fragModel fragment model containing rgroup
     * @param originalRgroupId rgroup identifier
     * @param instance core atom instance
     * @return identifier of the newly created, filtered rgroup
     */
    private int createFilteredRgroup(ComposerFragmentModel fragModel, int originalRgroupId, CoreAtomInstance instance) {
        // Always consumes a fresh id. It keeps only the fragments whose recorded core atom
        // instances include this instance, so the new group can be empty when none match.
        int newRgroupId = nextRgroupId();
        for (Molecule fragment : fragModel.getFragments(originalRgroupId)) {
            if (fragModel.getCoreAtomInstances(fragment).contains(instance)) {
                fragModel.addFragment(newRgroupId, fragment, true);
            }
        }
        return newRgroupId;
    }

    /**
     * Only empty, hydrogenizable R-groups get a hydrogen fragment; other empty groups are left as
     * they are.
     */
    private void handleEmptyRgroups(ComposerFragmentModel fragModel) {
        for (MolAtom atom : MoleculeUtils.collectRatoms(fragModel.getScaffold())) {
            if (fragModel.getFragmentCount(atom.getRgroup()) == 0 && isHydrogenizableRatom(atom)) {
                fragModel.addFragment(atom.getRgroup(), FragmentModelUtils.createHydrogenFragment(true), false);
            }
        }
    }

    private int getTotalRgroupCount() {
        return results.stream().mapToInt(FragmentModel::getRgroupCount).sum();
    }

    /**
     * The loop bound reads the field on every iteration, so groups created during the pass are
     * visited too. The snapshot keeps progress steps to the ids that existed before the pass,
     * which getTotalRgroupCount counted.
     */
    private void composeNestedRgroups(ComposerFragmentModel fragModel) {
        int origMaxRgroupId = nextRgroupId - 1;
        for (int rgroupId = 1; rgroupId < nextRgroupId; rgroupId++) {
            if (fragModel.containsRgroup(rgroupId)) {
                composeNestedRgroups(fragModel, rgroupId);
                if (rgroupId <= origMaxRgroupId) {
                    progressMonitor.nextStep();
                }
            }
        }
    }

    /**
     * The fragment list is left alone when it has at most one member, already contains R-atoms, or
     * has no R-atom to supply a context. Otherwise the group's fragments are re-clustered and
     * re-composed. Without nested R-groups, the rewrite is accepted only if it collapses into one
     * cluster and one model.
     */
    private void composeNestedRgroups(ComposerFragmentModel fragModel, int rgroupId) {
        List<Molecule> fragments = fragModel.getFragments(rgroupId);
        if (fragments.size() <= 1) {
            return;
        }
        if (fragments.stream().anyMatch(MoleculeUtils::containsRatom)) { // nested ratoms are not supported
            return;
        }
        Optional<RgroupContext> context = searchContext(fragModel, rgroupId);
        if (!context.isPresent()) {
            return;
        }
        // A non-empty context means no scaffold cluster is seeded and no per-molecule progress
        // steps are taken.
        List<Cluster> clusters = calculateClusters(fragments, context.get());
        if (clusters.size() > 1 && !options.isNestedRgroupEnabled()) {
            return;
        }
        List<ComposerFragmentModel> nestedFragModels = compose(clusters);
        if (nestedFragModels.size() > 1 && !options.isNestedRgroupEnabled()) {
            return;
        }
        // The old fragment list is dropped before it is replaced. Each nested model's scaffold
        // becomes a fragment of this group, and its own groups are merged in under their ids,
        // which the shared counter keeps unique.
        fragModel.removeRgroup(rgroupId);
        for (FragmentModel nestedFragModel : nestedFragModels) {
            fragModel.addFragment(rgroupId, nestedFragModel.getScaffold(), false);
            for (int nestedRgroupId : nestedFragModel.getRgroupIds()) {
                fragModel.addFragments(nestedRgroupId, nestedFragModel.getFragments(nestedRgroupId), false);
            }
        }
    }

    /**
     * Searches the molecules the model yields for the first R-atom with this id and builds the
     * context from that molecule and atom.
     */
    private Optional<RgroupContext> searchContext(FragmentModel fragModel, int rgroupId) {
        for (Molecule fragment : fragModel) {
            for (MolAtom atom : fragment.atoms()) {
                if (atom.getAtno() == MolAtom.RGROUP && atom.getRgroup() == rgroupId) {
                    return Optional.of(new RgroupContext(fragment, atom));
                }
            }
        }
        return Optional.empty();
    }

    private void performListAtomHeuristic() {
        // One heuristic instance is shared across all results.
        ListAtomHeuristic listAtomHeuristic = new ListAtomHeuristic(options, false);
        results.forEach(listAtomHeuristic::apply);
    }

    /**
     * Each model is standardized and then unmarked. The 2D fix comes next, and stereo removal,
     * when stereo is unsupported, runs last.
     */
    private void standardizeResults() {
        for (FragmentModel fragModel : results) {
            new MarkushStandardizer(fragModel, standardizerActions).run();
            MarkushStandardizerUtils.unmark(fragModel);
        }
        fixResultsIn2D();
        if (!options.isStereoSupported()) {
            removeStereoFromResults();
        }
    }

    /**
     * The scaffold is fixed with Fixer2D, while every fragment of every R-group is cleaned
     * separately.
     */
    private void fixResultsIn2D() {
        for (FragmentModel fragModel : results) {
            Fixer2D.fixStructure(fragModel.getScaffold());
            for (int rgroupId : fragModel.getRgroupIds()) {
                for (Molecule frag : fragModel.getFragments(rgroupId)) {
                    Cleaner.clean(frag, 2);
                }
            }
        }
    }
}

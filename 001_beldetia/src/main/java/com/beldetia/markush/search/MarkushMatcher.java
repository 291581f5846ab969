/*
 * Decides whether a compound is covered by a Markush structure under FULL, PARTIAL or SUBSTRUCTURE
 * matching. It grows candidate instances of the Markush, called octopuses, from the scaffold,
 * inserting one R-group fragment at a time, and prunes each candidate with an atom-count
 * prefilter, a duplicate check, R-logic occurrence checks and a substructure search against the
 * compound. Both setMarkush and setCompound must be called before isMatching or find, which run
 * findMatching once and reuse its result until either input is replaced. Non-terminal candidates
 * wait in an OctopusQueue and are expanded depth-first. Terminal candidates are searched for a
 * hit: a complete one ends the search, and a partial one is kept if it covers more compound atoms.
 * In PARTIAL mode, when no expansion matches, reduced candidates are built by trimming new atoms
 * or by a maximum common substructure search.
 */
package com.beldetia.markush.search;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.model.FragmentModelAdapter;
import com.beldetia.markush.model.RlogicCondition;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.util.mol.MoleculeUtils;
import com.beldetia.util.rgmol.OccurrenceParser;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The MarkushMatcher class provides methods to determine if a compound matches
 * a target Markush structure. There are three available matching types:
 * FULL, PARTIAL and SUBSTRUCTURE.
 *
 * PARTIAL matching is not available for Markushes with R-logic information.
 */
public final class MarkushMatcher {

    private static final Logger logger = Logger.getLogger(MarkushMatcher.class.getName());
    /**
     * Upper bound on the number of atoms a child candidate may add before
     * findSssBasedPartialOctopus is still allowed to trim them one by one; above six,
     * reducePartialOctopus is skipped.
     */
    private static final int SSS_BASED_FRAGMENT_REDUCTION_MAX_ATOM_COUNT = 6;
    private final MarkushMatchingType matchingType;
    /**
     * Lives for the whole matcher and is not reset by initSearchData, so R-atom ids handed out
     * during one search are still unique in later searches.
     */
    private final MarkushMatcherUtils.IdGenerator ratomExpansionIdGenerator = new MarkushMatcherUtils.IdGenerator();
    private Molecule compound = null;
    private FragmentModel fragModel = null;
    /**
     * Computed once per compound in setCompound and compared by prefilterOctopus against every
     * candidate.
     */
    private HeavyAtomCounts heavyAtomCountsOfCompound;
    /**
     * Set per Markush; when false and the Markush has no R-logic, removeRelativeQueryProperties
     * returns early.
     */
    private boolean hasRelativeQueryProperty;
    /**
     * R-groups whose R-logic allows them to be absent; for these getFragmentIndicesToInsert adds
     * the index -1, meaning no fragment, and checkOctopusRgroupOccurrence tests their counts.
     */
    private Set<Integer> optionalRgroups;
    /**
     * R-groups whose R-atoms removeOrReplaceRatoms may replace by an atom instead of deleting them
     * from the query.
     */
    private Set<Integer> stableRgroups;

    // Non-thread-safe fields
    private boolean searchFinished = false;
    /**
     * Created by initSearchData and dropped by disposeSearchData, so it only exists while
     * findMatching runs.
     */
    private OctopusQueue octopusQueue = null;
    private MarkushEnumeratorFactory enumFactory;
    /**
     * Best result of the current search; null means no match found so far.
     */
    private MarkushMatching matching = null;
    /**
     * Score of the best partial result, the number of matched compound atoms; a complete result
     * ends the search without using it.
     */
    private int matchingScore = 0;
    /**
     * Kept in nanoseconds; the default 60,000,000,000 ns equals 60,000 ms.
     */
    private long timeLimit = 60000000000L;
    private long startTime;
    /**
     * The three counters are reset at the start of each search and read through the
     * package-private getters below.
     */
    private int duplicateCheckCount;
    private int substructureSearchCount;
    private int mcsSearchCount;

    /**
     * Creates a MarkushMatcher with the given matching type.
     * @param matchingType the MarkushMatchingType enum which
     *  defines the matching type to be used.
     */
    public MarkushMatcher(MarkushMatchingType matchingType) {
        // The license is checked on construction, so an unlicensed environment fails here and not
        // during the search.
        LicenseHandler.getInstance().checkLicense("Markush Search");
        this.matchingType = matchingType;
    }

    /**
     * Sets the Markush structure to be used in the search.
     * @param markush the Markush structure to use in the search
     * @throws IllegalArgumentException if the given Markush structure
     *  contains reaction(s) or if PARTIAL matching is used and the
     *  given Markush structure contains rlogic(s).
     */
    public void setMarkush(Molecule markush) {
        setMarkush(markush, true);
    }

    /**
     * Sets the Markush structure to be used in the search.
     * WARNING: if the cloning option is false, the searcher will
     *  modify the given Markush structure.
     * @param markush the Markush structure to use in the search
     * @param clone clones the given markush structure if it is
     *  true
     * @throws IllegalArgumentException if the given Markush structure
     *  contains reaction(s) or if PARTIAL matching is used and the
     *  given Markush structure contains rlogic(s).
     */
    public void setMarkush(Molecule markush, boolean clone) {
        Objects.requireNonNull(markush);

        final Molecule targetMarkush;
        if (clone) {
            targetMarkush = markush.clone();
        } else {
            targetMarkush = markush;
        }

        // Validation runs before preprocessing, so a rejected Markush leaves the previous fragment
        // model and R-group sets in place.
        checkMarkush(matchingType, targetMarkush);
        fragModel = preprocessMarkush(targetMarkush);
        // The relative query property flag and optional R-groups are read from the molecule after
        // preprocessMarkush has modified it in place.
        hasRelativeQueryProperty = MarkushMatcherUtils.hasRelativeQueryProperty(targetMarkush);
        optionalRgroups = MarkushMatcherUtils.collectOptionallyOccurringRgroups(targetMarkush);
        stableRgroups = MarkushMatcherUtils.collectStableRgroups(fragModel);
        // Clearing the flag makes the next isMatching or find run a new search with the new
        // Markush.
        searchFinished = false;
    }

    /**
     * Sets a FragmentModel to be used in the search.
     * @param fragModel the FragmentModel which
     *  represents the Markush structure to be used in the search
     * @throws IllegalArgumentException if the given FragmentModel
     *  contains reaction(s) or if PARTIAL matching is used and the
     *  given FragmentModel contains rlogic(s).
     */
    public void setMarkush(FragmentModel fragModel) {
        // clone is false here, so the model's own Markush molecule is preprocessed and changed in
        // place.
        setMarkush(fragModel.getMarkush(), false);
    }

    /**
     * Sets the compound for which the matching is tested.
     * @param compound the compound for which the matching is tested
     * @throws IllegalArgumentException if the given molecule contains
     *  reaction(s) or any unsupported features
     */
    public void setCompound(Molecule compound) {
        Objects.requireNonNull(compound);
        // The compound is always cloned, so the caller's molecule is never expanded or aromatized
        // by preprocessCompound.
        Molecule clonedCompound = compound.clone();
        checkCompound(clonedCompound);
        this.compound = preprocessCompound(clonedCompound);
        // Heavy atom counts are taken after preprocessing, so expanded S-groups are included.
        heavyAtomCountsOfCompound = new HeavyAtomCounts(this.compound);
        searchFinished = false;
    }

    /**
     * Sets time limit for a matching test in milliseconds.
     * @param limit the time limit in milliseconds
     */
    public void setTimeLimit(long limit) {
        // Any negative limit means no limit.
        if (limit < 0) {
            timeLimit = Long.MAX_VALUE;
        } else {
            // Converts milliseconds to nanoseconds unless the product would overflow; for example
            // 1500 becomes 1,500,000,000 ns, while values of Long.MAX_VALUE / 1000000 and above
            // become unlimited.
            timeLimit = (limit < Long.MAX_VALUE / 1000000L) ? limit * 1000000L : Long.MAX_VALUE;
        }
    }

    /**
     * Returns a boolean value indicating if the given compound matches the
     * given Markush structure.
     * @return true if the given compound matches the given Markush structure
     * @exception IllegalStateException if no compound or Markush structure is set.
     */
    public boolean isMatching() {
        // Runs the search at most once per input pair; later calls reuse the cached matching.
        findMatching();
        return matching != null;
    }

    /**
     * Returns the result of the Markush matching process.
     * @return the result of the Markush matching process or an empty
     * Optional object if the matching is not found.
     * @exception IllegalStateException if no compound or Markush structure is set.
     */
    public Optional<MarkushMatching> find() {
        findMatching();
        return Optional.ofNullable(matching);
    }

    /**
     * These getters report the work done by the most recent search.
     */
    int getInternalDuplicateCheckCount() {
        return duplicateCheckCount;
    }

    int getInternalSubstructureSearchCount() {
        return substructureSearchCount;
    }

    int getInternalMcsSearchCount() {
        return mcsSearchCount;
    }

    /**
     * Turns the Markush into a fragment model: S-groups are expanded, homology groups converted,
     * and each atom is tagged with its pre-conversion index so that later steps can tell scaffold
     * atoms from atoms inserted during expansion.
     */
    private static FragmentModel preprocessMarkush(Molecule markush) {
        MarkushMatcherUtils.expandSgroups(markush);

        HomologyConversionUtil hcu = new HomologyConversionUtil();
        hcu.setMarkConvertedAtoms(false);
        hcu.setEqualTranslationAtomNeeded(false);
        hcu.setMol(markush);
        // The conversion returns a new molecule, so the local variable is replaced and the
        // molecule passed in is no longer used below.
        markush = hcu.getConvertedMol();

        // map[i] is the index, before conversion, of atom i of the converted molecule; the loop
        // covers the atom count of the graph union, so atoms of R-group fragments are tagged too.
        int[] map = hcu.getMap();
        int count = markush.getGraphUnion().getAtomCount();
        for (int i = 0; i < count; i++) {
            MarkushMatcherUtils.setOrigAtomIndex(markush.getAtom(i), map[i]);
        }

        FragmentModel fragModel = new BasicFragmentModel(markush, false);

        // Duplicate fragments are removed first, then link nodes become repeating units and
        // repeating units become R-groups, so the search only has to expand R-atoms.
        MarkushMatcherUtils.removeDuplicateFragments(fragModel);
        MarkushMatcherUtils.convertLinkNodesToRepeatingUnits(fragModel);
        MarkushMatcherUtils.convertRepeatingUnitsToRgroups(fragModel);
        return fragModel;
    }

    /**
     * Rejects reactions, R-logic with PARTIAL matching, and the R-logic cases listed at
     * hasUnsupportedRlogicCondition, in that order.
     */
    private static void checkMarkush(MarkushMatchingType matchingType, Molecule markush) {
        if (markush.isReaction()) {
            throw new IllegalArgumentException("Illegal Markush structure: reactions are not supported.");
        }
        if (matchingType == MarkushMatchingType.PARTIAL && hasRlogic(markush)) {
            throw new IllegalArgumentException("Illegal Markush structure: R-logic conditions are not supported" +
                    " together with PARTIAL matching type.");
        }
        if (hasUnsupportedRlogicCondition(markush)) {
            throw new IllegalArgumentException("Unsupported R-logic condition in Markush.");
        }
    }

    private static Molecule preprocessCompound(Molecule compound) {
        MarkushMatcherUtils.expandSgroups(compound);
        MarkushMatcherUtils.aromatize(compound);
        return compound;
    }

    private static void checkCompound(Molecule compound) {
        if (!MoleculeUtils.isCompound(compound)) {
            throw new IllegalArgumentException("Illegal molecule: contains unsupported feature.");
        }
    }

    /**
     * Runs one search: checks inputs, handles an empty scaffold directly, otherwise seeds the
     * queue from the scaffold and expands queued octopuses until a complete match sets
     * searchFinished or the queue runs dry.
     */
    private void findMatching() {
        if (searchFinished) {
            return;
        }

        initSearchData();

        // The scaffold is cloned so that expansion never alters the fragment model shared by later
        // searches.
        Molecule scaffold = fragModel.getScaffold().clone();
        if (scaffold.isEmpty()) {
            handleEmptyScaffold();
        } else {
            if (isMatchingPossible(scaffold)) {
                generateOctopuses(scaffold).forEach(this::processOctopus);

                // Candidates are taken from the end of the lists, so expansion goes depth-first
                // and prefers complete octopuses.
                while (!searchFinished && !octopusQueue.isEmpty()) {
                    Octopus octopus = octopusQueue.poll();
                    expandOctopus(octopus).forEach(this::processOctopus);
                }
            } else {
                matching = null;
            }
        }

        // A timeout or interrupt exception thrown during the search skips these steps, so
        // searchFinished stays false and the next call searches again.
        searchFinished = true;
        disposeSearchData();
    }

    private boolean isMatchingPossible(Molecule scaffold) {
        // Only FULL matching is pruned here; the other types may match a compound with more
        // fragments than the scaffold.
        if (matchingType == MarkushMatchingType.FULL) {
            // The compound must have the same number of fragments as the scaffold.
            return MarkushMatcherUtils.getFragmentCount(scaffold) == MarkushMatcherUtils.getFragmentCount(compound);
        }
        return true;
    }

    private void handleEmptyScaffold() {
        // An empty compound matches under every type; a non-empty one matches an empty scaffold
        // only for SUBSTRUCTURE or PARTIAL, so FULL returns no match. A hit has an empty molecule
        // and an empty atom mapping.
        boolean hasMatch = compound.isEmpty() ||
                matchingType == MarkushMatchingType.SUBSTRUCTURE ||
                matchingType == MarkushMatchingType.PARTIAL;
        matching = (hasMatch) ? new MarkushMatching(matchingType, new Molecule(), new SearchHit(new int[0])) : null;
    }

    private static boolean hasRlogic(Molecule markush) {
        return new FragmentModelAdapter(markush).hasRlogic();
    }

    /**
     * Checks whether the given Markush structure has an rlogic condition
     * that is not supported. Unsupported cases:
     * 1) A condition with a dependent R-group.
     * 2) An optionally occurring R-group referenced by an R-atom with more
     *     than one bond.
     * 3) An optionally occurring R-group whose actual occurrence in a fragment
     *     has an unaccepted occurrence between it and the minimum accepted one.
     * 4) An R-group bridge where the bridge or any of its R-groups has an
     *     rlogic condition.
     * @param molecule a Markush structure
     * @return true if the given Markush structure contains any unsupported rlogic condition.
     */
    public static boolean hasUnsupportedRlogicCondition(Molecule molecule) {
        // A Markush without any R-logic can have none of the unsupported conditions, so the checks
        // are skipped.
        FragmentModel wrapper = new FragmentModelAdapter(molecule);
        if (!wrapper.hasRlogic()) {
            return false;
        }

        // Case 1: any R-logic condition that has a dependent R-group.
        boolean hasAnyConditionWithDependentRgroup = wrapper.getRgroupsWithRlogicCondition().stream()
                .map(wrapper::getRlogicCondition)
                .anyMatch(RlogicCondition::hasDependentRgroup);
        if (hasAnyConditionWithDependentRgroup) {
            return true;
        }

        // R-atoms of optionally occurring R-groups must not have more than one bond
        final Set<Integer> optionalRgroups = MarkushMatcherUtils.collectOptionallyOccurringRgroups(molecule);
        // Case 2: an R-atom of an optional R-group with two or more bonds.
        if (!optionalRgroups.isEmpty() &&
                MoleculeUtils.ratoms(molecule).anyMatch(ratom -> ratom.getBondCount() > 1 &&
                        optionalRgroups.contains(ratom.getRgroup()))) {
            return true;
        }

        for (int rgId : optionalRgroups) {
            final RlogicCondition rlogicCondition = wrapper.getRlogicCondition(rgId);
            // Conditions marked RestH and ranges containing ">0" are not checked for case 3.
            if (rlogicCondition.isRestH() || rlogicCondition.getRange().contains(">0")) {
                continue;
            }

            final OccurrenceParser parser = new OccurrenceParser(rlogicCondition.getRange());
            // Case 3: for every fragment with at least one R-atom of this group, the occurrences
            // from zero up to the actual count are tested against the range.
            final boolean hasAnyFragmentWithUnacceptedActualOccurrence = wrapper.stream()
                    .mapToInt(mol -> getRatomOccurrence(mol, rgId))
                    .filter(actualOccurrence -> actualOccurrence > 0)
                    .anyMatch(actualOccurrence -> hasUnacceptedBetweenMinAllowedAndTheActual(parser, actualOccurrence));
            if (hasAnyFragmentWithUnacceptedActualOccurrence) {
                // An unaccepted occurrence lies between the minimum accepted occurrence
                // and the actual occurrence of the R-group in a fragment.
                return true;
            }
        }
        // Case 4: a bridge whose own R-group or either bridged R-group has an R-logic condition.
        for (RgroupBridgeId bridgeId : wrapper.getBridgeIds()) {
            if (wrapper.hasRlogicCondition(wrapper.getRgroupId(bridgeId)) ||
                    wrapper.hasRlogicCondition(bridgeId.getRgroupId1()) ||
                    wrapper.hasRlogicCondition(bridgeId.getRgroupId2())) {
                return true;
            }
        }
        return false;
    }

    private static int getRatomOccurrence(Molecule mol, int rgroupId) {
        // Counts the R-atoms in the molecule that reference the given R-group; a fragment without
        // such R-atoms gives 0.
        return (int) MoleculeUtils.ratoms(mol).filter(atom -> atom.getRgroup() == rgroupId).count();
    }

    private static boolean hasUnacceptedBetweenMinAllowedAndTheActual(OccurrenceParser parser,
                                                                      int actualOccurrence) {
        // Returns true when some accepted occurrence is later followed by an unaccepted one up to
        // the actual count. For example, if the parser accepts 1 and 3 but not 2, an actual count
        // of 3 tests 0 (not accepted), 1 (accepted) and 2 (not accepted) and returns true; if the
        // parser accepts 1 to 3, it returns false.
        boolean minOccurrenceFound = false;
        for (int occurrence = 0; occurrence <= actualOccurrence; occurrence++) {
            boolean acceptedOccurrence = parser.test(occurrence);
            minOccurrenceFound |= acceptedOccurrence;
            if (minOccurrenceFound && !acceptedOccurrence) {
                return true;
            }
        }
        return false;
    }

    /**
     * Occurrence counts are only final once no R-atom is left to expand, so non-terminal octopuses
     * always pass.
     */
    private boolean checkOctopusRgroupOccurrence(Octopus octopus) {
        if (optionalRgroups.isEmpty() || !octopus.isTerminal()) {
            return true;
        }

        for (int rgId : optionalRgroups) {
            String rlogicRange = fragModel.getRlogicCondition(rgId).getRange();
            OccurrenceParser parser = new OccurrenceParser(rlogicRange);
            // Occurrences are recorded per R-group in context, so one entry with a count the range
            // rejects fails the octopus.
            boolean hasInvalidOccurrence = octopus.getRgroupOccurrences().entrySet().stream()
                    .filter(entry -> entry.getKey().getRgroupId() == rgId)
                    .anyMatch(entry -> !parser.test(entry.getValue()));
            if (hasInvalidOccurrence) {
                return false;
            }
        }
        return true;
    }

    private void initSearchData() {
        if (fragModel == null) {
            throw new IllegalStateException("Markush structure not specified.");
        }

        if (compound == null) {
            throw new IllegalStateException("Compound not specified.");
        }

        // A new queue per search means uniqueness checks never see octopuses from an earlier
        // search.
        octopusQueue = new OctopusQueue();
        enumFactory = MarkushMatcherUtils.createEnumeratorFactory();

        // The previous result and score are cleared, so a search that finds nothing leaves
        // matching null.
        matching = null;
        matchingScore = 0;
        // Every timeout check measures from this moment.
        startTime = System.nanoTime();

        duplicateCheckCount = 0;
        substructureSearchCount = 0;
        mcsSearchCount = 0;
    }

    private void disposeSearchData() {
        octopusQueue = null;
        enumFactory = null;
    }

    private boolean isPartialMatchingAllowed() {
        return matchingType == MarkushMatchingType.PARTIAL;
    }

    private boolean isSubstructureMatchingAllowed() {
        return matchingType == MarkushMatchingType.SUBSTRUCTURE;
    }

    /**
     * Called for each candidate a generation step returns; non-terminal ones are queued for
     * expansion, terminal ones are searched against the compound.
     */
    void processOctopus(Octopus octopus) {
        // A complete match found earlier in the same forEach makes the remaining candidates
        // irrelevant.
        if (searchFinished) {
            return;
        }

        if (octopus.isTerminal()) {
            processTerminalOctopus(octopus);
        } else {
            octopusQueue.add(octopus);
        }
    }

    /**
     * Runs the full query search for a finished candidate; when no hit is found nothing changes.
     */
    void processTerminalOctopus(Octopus octopus) {
        Optional<SearchHit> hit = findTerminalOctopusHit(octopus);
        if (hit.isEmpty()) {
            return;
        }

        if (octopus.isComplete()) {
            // Complete octopuses have always the maximal score by definition, so the first
            // found complete octopus is always the best one.
            matching = createResult(octopus, hit.get());
            searchFinished = true;
        } else {
            int score = getPartialOctopusScore(hit.get());
            // Only a strictly higher score replaces the kept result, so among equal scores the
            // first one found is kept.
            if (score > matchingScore) {
                matching = createResult(octopus, hit.get());
                matchingScore = score;
            }
        }
    }

    private MarkushMatching createResult(Octopus octopus, SearchHit hit) {
        return new MarkushMatching(matchingType, octopus.getMol(), hit);
    }

    /**
     * Chooses which R-atom to expand. R-atoms are tried in score order; the first whose expansion
     * yields at most one octopus, or any R-atom in PARTIAL mode, is chosen at once. Otherwise the
     * first expansion is kept and further R-atoms without stored filters are expanded as well,
     * stopping early if one gives at most one octopus.
     */
    private List<Octopus> expandOctopus(Octopus octopus) {
        final List<MolAtom> ratoms = collectSortedRatoms(octopus);
        // Ids are assigned before expansion because both the expansions map and the filtered
        // fragments are keyed by R-atom id.
        ratoms.forEach(ratom -> MarkushMatcherUtils.ensureRatomHasId(ratom, ratomExpansionIdGenerator));

        final Map<String, List<Octopus>> expansions = new HashMap<>();
        List<Octopus> selectedExpansion = null;
        for (MolAtom ratom : ratoms) {
            String ratomId = MarkushMatcherUtils.getRatomId(ratom);
            if (selectedExpansion != null) {
                if (octopus.getFilteredFragments(ratomId) != null || expansions.containsKey(ratomId)) {
                    // Once an expansion is selected, only ratoms without filtered
                    // fragments are still expanded.
                    continue;
                }
            }

            var currentExpansion = expandOctopus(octopus, ratom);
            expansions.put(MarkushMatcherUtils.getRatomId(ratom), currentExpansion);
            if (currentExpansion.size() <= 1 || isPartialMatchingAllowed()) {
                selectedExpansion = currentExpansion;
                break;
            } else {
                if (selectedExpansion == null) {
                    selectedExpansion = currentExpansion;
                }
            }
        }

        // Every octopus reaching this method has at least one R-atom, or no expansion would be
        // selected.
        assert selectedExpansion != null;

        // Every computed expansion is passed to the chosen children keyed by its R-atom id; when a
        // child later expands that R-atom, getFragmentIndicesToInsert uses the stored fragments
        // instead of every fragment index.
        if (!isPartialMatchingAllowed()) {
            // Store the computed expansions as filtered fragments of the selected octopuses
            selectedExpansion.forEach(o1 -> expansions.forEach(o1::storeFilteredFragments));
        }

        return selectedExpansion;
    }

    /**
     * Expands one R-atom into candidate octopuses. If the R-atom belongs to a bridge whose two
     * R-groups are both still present, a clone with the bridge transformed into a single bridge
     * R-atom is expanded too, and its candidates are appended.
     */
    private List<Octopus> expandOctopus(Octopus octopus, MolAtom ratom) {
        List<Octopus> candidates = new ArrayList<>(expandRatom(octopus, ratom));
        RgroupBridgeId bridgeId = getRelatedBridge(octopus, ratom);
        if (bridgeId != null) {
            Octopus transformedOctopus = octopus.clone();
            int bridgeRgroupId = fragModel.getRgroupId(bridgeId);
            MolAtom bridgeRatom = MarkushMatcherUtils.transformRgroupBridge(transformedOctopus.getMol(),
                    bridgeId.getRgroupId1(), bridgeId.getRgroupId2(), bridgeRgroupId);
            candidates.addAll(expandRatom(transformedOctopus, bridgeRatom));
        }
        return generateOctopuses(octopus, ratom, candidates);
    }

    private List<Octopus> expandRatom(Octopus octopus, MolAtom ratom) {
        int rgroupId = ratom.getRgroup();

        // Without R-logic no occurrence bookkeeping is needed, and RestH is false.
        if (!fragModel.hasRlogicCondition(rgroupId)) {
            return getFragmentIndicesToInsert(octopus, ratom)
                    .mapToObj(index -> insertRgroupFragment(octopus, ratom, index, false))
                    .toList();
        }

        final boolean restH = fragModel.getRlogicCondition(rgroupId).isRestH();
        // The context pairs the R-group id with the original atom indices of the R-atom, so
        // occurrences at different positions are counted separately.
        final RgroupInContext rgroupInContext = new RgroupInContext(rgroupId,
                MarkushMatcherUtils.getOrigAtomIndices(ratom));

        return getFragmentIndicesToInsert(octopus, ratom)
                .mapToObj(index -> {
                    Octopus newOctopus = insertRgroupFragment(octopus, ratom, index, restH);
                    // Index -1 means the R-group was left out, recorded as zero occurrences; any
                    // real fragment counts as one.
                    newOctopus.addRgroupOccurrence(rgroupInContext, index != -1 ? 1 : 0);
                    return newOctopus;
                }).toList();
    }

    private IntStream getFragmentIndicesToInsert(Octopus octopus, MolAtom ratom) {
        final int rgroupId = ratom.getRgroup();
        final Octopus.FilteredFragments filteredFragments =
                octopus.getFilteredFragments(MarkushMatcherUtils.getRatomId(ratom));
        // Filters stored by an earlier expansion restrict this R-atom to the fragments that were
        // kept then.
        if (filteredFragments != null) {
            return filteredFragments.stream();
        }

        IntStream originalIndices = IntStream.range(0, fragModel.getFragmentCount(rgroupId));
        // Optional R-groups get an extra index -1 for leaving the R-group out; for example, three
        // fragments give 0, 1, 2 and -1.
        return optionalRgroups.contains(rgroupId)
                ? IntStream.concat(originalIndices, IntStream.of(-1))
                : originalIndices;
    }

    private Octopus insertRgroupFragment(Octopus octopus, MolAtom ratom, int fragmentIndex, boolean restH) {
        // Index -1 passes a null fragment, so the R-atom is replaced by nothing.
        Molecule fragment = (fragmentIndex != -1) ? fragModel.getFragment(ratom.getRgroup(), fragmentIndex) : null;
        Molecule mol = octopus.getMol();
        Molecule newMol = MarkushMatcherUtils.insertRgroupFragment(mol, mol.indexOf(ratom), fragment, restH);
        Octopus newOctopus = octopus.clone(newMol);
        // Records which fragment made this child, -1 when the R-group was left out.
        newOctopus.setLastExpandedFragmentIndex(fragmentIndex);
        return newOctopus;
    }

    private List<Octopus> generateOctopuses(Molecule scaffold) {
        // The scaffold is the only root candidate; the empty parent and null R-atom mean there is
        // no expanded R-atom for PARTIAL mode to fall back on.
        return generateOctopuses(Octopus.EMPTY, null, List.of(new Octopus(scaffold)));
    }

    private List<Octopus> generateOctopuses(Octopus parentOctopus, MolAtom ratom, List<Octopus> candidates) {
        // Every generation step checks the time limit and thread interruption first.
        checkTimeout();

        // Candidates with special Markush features are first enumerated into plain molecules, so
        // one candidate may become many.
        List<Octopus> expandedCandidates = candidates.stream()
                .map(this::expandSpecialMarkushFeatures)
                .flatMap(List::stream)
                .toList();

        // PARTIAL mode may return reduced candidates when no candidate matches; other modes simply
        // drop the failing ones.
        if (isPartialMatchingAllowed()) {
            return generateOctopusesForPartialMatching(parentOctopus, ratom, expandedCandidates);
        } else {
            return expandedCandidates.stream()
                    .filter(this::checkOctopus)
                    .toList();
        }
    }

    private List<Octopus> generateOctopusesForPartialMatching(Octopus parentOctopus,
                                                              MolAtom ratom,
                                                              List<Octopus> expandedCandidates) {
        // Candidates from a partial parent get explicit hydrogens made implicit so that they match
        // like their parent.
        if (parentOctopus.isPartial()) {
            // Candidates derived from a partial parent get their explicit hydrogens converted to implicit ones.
            expandedCandidates.forEach(MarkushMatcher::removeExplicitH);
        }

        // Here a matching candidate is accepted before the duplicate check, which runs only on the
        // survivors.
        List<Octopus> newOctopuses = expandedCandidates.stream()
                .filter(this::prefilterOctopus)
                .filter(this::checkOctopusMatching)
                .toList();
        if (!newOctopuses.isEmpty()) {
            return newOctopuses.stream()
                    .filter(this::checkOctopusUniqueness)
                    .toList();
        }

        // Only when no candidate matches as a whole are smaller partial octopuses derived.
        return generatePartialOctopuses(parentOctopus, ratom, expandedCandidates);
    }

    private List<Octopus> generatePartialOctopuses(Octopus parentOctopus,
                                                   MolAtom ratom,
                                                   List<Octopus> expandedCandidates) {
        checkTimeout();

        // The linked set drops equal candidates while keeping the order in which they were found.
        final Set<Octopus> partialOctopuses = new LinkedHashSet<>();

        // If the expanded R-atom is known, the parent without this R-atom is also a candidate.
        if (ratom != null) {
            Optional.of(generateSimplePartialOctopus(parentOctopus, ratom))
                    .filter(this::checkOctopus)
                    .ifPresent(partialOctopuses::add);
        }

        // The original atom indices present in the parent separate the atoms it already had from
        // atoms added by this expansion.
        final BitSet parentIndices = MarkushMatcherUtils.getAllOrigAtomIndices(parentOctopus.getMol());
        expandedCandidates.stream()
                .map(octopus -> findPartialOctopus(octopus, parentIndices))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEachOrdered(partialOctopuses::add);

        return new ArrayList<>(partialOctopuses);
    }

    /**
     * Enumerates each instance of a candidate with special Markush features, such as those left
     * after preprocessing, cloning the octopus for every enumerated molecule.
     */
    private List<Octopus> expandSpecialMarkushFeatures(Octopus octopus) {
        if (!MarkushMatcherUtils.containsSpecialMarkushFeature(octopus.getMol())) {
            return List.of(octopus);
        }
        List<Octopus> expandedOctopuses = new ArrayList<>();
        MolEnumerator enumerator = enumFactory.createEnumerator(octopus.getMol());
        int count = 0;
        while (enumerator.hasMoreElements()) {
            expandedOctopuses.add(octopus.clone(enumerator.nextElement()));
            count++;
            // The mask is 15, so the timeout is checked after every 16th enumerated molecule
            // instead of after each one.
            if ((count & (8 * 2 - 1)) == 0) {
                checkTimeout();
            }
        }
        return expandedOctopuses;
    }

    /**
     * Throws MarkushMatcherTerminatedException when the elapsed time exceeds the limit or the
     * thread has been interrupted; the exception ends the whole search.
     */
    private void checkTimeout() {
        if (System.nanoTime() - startTime > timeLimit) {
            throw new MarkushMatcherTerminatedException(String.format("Matching process exceeded %dms.", timeLimit / 1000000L));
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new MarkushMatcherTerminatedException("The thread was interrupted.");
        }
    }

    private static void removeExplicitH(Octopus octopus) {
        Hydrogenize.convertExplicitHToImplicit(octopus.getMol());
    }

    /**
     * Cheapest checks come first; the substructure search runs only when the atom counts,
     * uniqueness and R-group occurrences already pass.
     */
    private boolean checkOctopus(Octopus octopus) {
        return prefilterOctopus(octopus) &&
                checkOctopusUniqueness(octopus) &&
                checkOctopusRgroupOccurrence(octopus) &&
                checkOctopusMatching(octopus);
    }

    /**
     * An octopus with more atoms of any element, from atomic number 2 to 118, than the compound
     * cannot be embedded in it. For example, three nitrogens against two fails.
     */
    private boolean prefilterOctopus(Octopus octopus) {
        final boolean canMatch = new HeavyAtomCounts(octopus.getMol())
                .isLessThanOrEqualTo(heavyAtomCountsOfCompound);
        if (!canMatch) {
            logOctopusMatchingResult(octopus, null, canMatch, Level.FINEST);
        }
        return canMatch;
    }

    /**
     * Only tests the queue's filter and counts the test; the octopus is added to the filter only
     * if it is later queued.
     */
    private boolean checkOctopusUniqueness(Octopus octopus) {
        duplicateCheckCount++;
        return octopusQueue.isUnique(octopus);
    }

    /**
     * A timeout during the search may surface as a SearchException, so the time limit is checked
     * before wrapping, which throws the termination exception instead.
     */
    private boolean checkOctopusMatching(Octopus octopus) {
        checkTimeout();
        substructureSearchCount++;
        try {
            Molecule query = createSubstructureQuery(octopus);
            SimpleSearcher searcher = initSubstructureSearcher(query);
            boolean matching = searcher.isMatching();
            logOctopusMatchingResult(octopus, query, matching, Level.FINEST);
            return matching;
        } catch (SearchException e) {
            checkTimeout();
            throw new MarkushMatcherException("Internal search exception.", e);
        }
    }

    /**
     * The search gets the time still left in milliseconds, capped at Integer.MAX_VALUE because the
     * searcher takes an int.
     */
    private SimpleSearcher initSubstructureSearcher(Molecule query) {
        long millisLeft = (timeLimit - (System.nanoTime() - startTime)) / 1000000L;
        int timeLimitForSearch = (int) Math.min(millisLeft, Integer.MAX_VALUE);
        return MarkushMatcherUtils.initSubstructureSearcher(query, compound, timeLimitForSearch);
    }

    private void logOctopusMatchingResult(Octopus octopus, Molecule query, boolean matching, Level level) {
        // Exporting three molecules is costly, so it only happens when the level is enabled.
        if (logger.isLoggable(level)) {
            try {
                logger.log(level, String.format(
                        "Octopus:  %s\nQuery:    %s\nTarget:   %s\nMatching: %s",
                        MolExporter.exportToFormat(octopus.getMol(), "cxsmarts"),
                        (query == null) ? "PREFILTERING" : MolExporter.exportToFormat(query, "cxsmarts"),
                        MolExporter.exportToFormat(compound, "cxsmiles"),
                        matching
                ));
            } catch (IOException e) {
                logger.log(level, "Molecule export failed.", e);
            }
        }
    }

    /**
     * Builds the query from a clone so the octopus itself keeps its R-atoms. R-atoms are collected
     * before relative query properties are removed, because that step still needs them as ligands,
     * and they are removed or replaced last.
     */
    private Molecule createSubstructureQuery(Octopus octopus) {
        Molecule query = octopus.getMol().clone();
        MarkushMatcherUtils.aromatize(query);
        List<MolAtom> ratoms = MoleculeUtils.collectRatoms(query);

        if (!ratoms.isEmpty()) {
            removeRelativeQueryProperties(query);
        }

        // FULL and PARTIAL queries mark atoms so the compound may carry no extra substituents on
        // them.
        if (!isSubstructureMatchingAllowed()) {
            addQueryPropertiesForFullMatching(query, ratoms);
        }

        removeOrReplaceRatoms(query, ratoms);
        return query;
    }

    private void removeRelativeQueryProperties(Molecule query) {
        // Nothing to remove when the Markush has neither relative query properties nor R-logic.
        if (!hasRelativeQueryProperty && !fragModel.hasRlogic()) {
            return;
        }

        // "rb" is removed from every atom, "s" only from atoms having a ligand with atomic number 134.
        for (MolAtom atom : query.atoms()) {
            MarkushMatcherUtils.removeRelativeQueryProperty(atom, "rb");
            if (atom.ligands().stream().anyMatch(a -> a.getAtno() == MolAtom.RGROUP)) {
                MarkushMatcherUtils.removeRelativeQueryProperty(atom, "s");
            }
        }
    }

    /**
     * Every atom except the ligands of R-atoms and atoms marked optionally substituted gets
     * substitutions-as-drawn, so only those positions may carry more in the compound.
     */
    private static void addQueryPropertiesForFullMatching(Molecule query, Collection<MolAtom> ratoms) {
        Set<MolAtom> substitutionsAsDrawn = new HashSet<>(query.atoms());
        ratoms.forEach(ratom -> ratom.ligands().forEach(substitutionsAsDrawn::remove));
        query.atoms().stream()
                .filter(MarkushMatcherUtils::isOptionallySubstituted)
                .forEach(substitutionsAsDrawn::remove);
        substitutionsAsDrawn.forEach(MarkushMatcherUtils::addSubstitutionsAsDrawnProperty);
    }

    private void removeOrReplaceRatoms(Molecule query, Collection<MolAtom> ratoms) {
        ratoms.forEach(ratom -> {
            // A stable R-group becomes an atom of atomic number 131 when it bridges two or more
            // atoms or the type is not PARTIAL; otherwise its R-atom is deleted. For example, a
            // stable R-atom with one bond is deleted in PARTIAL mode but replaced in FULL mode.
            boolean replaceWithAnyAtom = stableRgroups.contains(ratom.getRgroup()) &&
                    (ratom.getBondCount() >= 2 || matchingType != MarkushMatchingType.PARTIAL);
            if (replaceWithAnyAtom) {
                ratom.set(new MolAtom(131));
            } else {
                query.removeAtom(ratom);
            }
        });
    }

    private Optional<Octopus> findPartialOctopus(Octopus baseOctopus, BitSet parentIndices) {
        // Without original indices in the parent there is no parent part to keep, so only the MCS
        // route applies; otherwise the new atoms are trimmed.
        return parentIndices.isEmpty() ?
                findPartialScaffoldOctopus(baseOctopus, parentIndices) :
                findPartialChildOctopus(baseOctopus, parentIndices);
    }

    private Optional<Octopus> findPartialScaffoldOctopus(Octopus baseOctopus, BitSet parentIndices) {
        // First tries an MCS that ignores rings, then retries with keepRings set to true.
        Optional<Octopus> result = findMcsBasedPartialOctopus(baseOctopus, parentIndices, false);
        return result.isPresent() ? result : findMcsBasedPartialOctopus(baseOctopus, parentIndices, true);
    }

    private Optional<Octopus> findPartialChildOctopus(Octopus baseOctopus, BitSet parentIndices) {
        final int newAtomCount = MarkushMatcherUtils.getNewAtomCount(baseOctopus.getMol(), parentIndices);
        Optional<Octopus> result = findSssBasedPartialOctopus(baseOctopus, parentIndices, newAtomCount);
        // With only one new atom there is nothing left to reduce after the substructure search
        // fails, so the MCS search is skipped.
        return (!result.isPresent() && (newAtomCount > 1)) ?
                findMcsBasedPartialOctopus(baseOctopus, parentIndices, false) :
                result;
    }

    private Octopus generateSimplePartialOctopus(Octopus baseOctopus, MolAtom ratom) {
        // The index is taken from the base octopus; the clone keeps the same atom order, so it
        // points to the same R-atom.
        final int atomIndex = baseOctopus.getMol().indexOf(ratom);
        final Octopus octopus = derivePartialOctopus(baseOctopus);
        octopus.setLastExpandedFragmentIndex(-1);
        // The neighbours of the dropped R-atom are marked optionally substituted so the compound
        // may carry anything there.
        octopus.getMol().getAtom(atomIndex).ligands().forEach(MarkushMatcherUtils::markOptionallySubstituted);
        octopus.getMol().removeAtom(atomIndex);
        removeExplicitH(octopus);
        return octopus;
    }

    private Optional<Octopus> findSssBasedPartialOctopus(Octopus baseOctopus,
                                                         BitSet parentIndices,
                                                         int newAtomCount) {
        final Octopus octopus = derivePartialOctopus(baseOctopus);
        removeExplicitH(octopus);

        // New atoms and their ligands are marked as optionally substituted.
        for (MolAtom atom : octopus.getMol().atoms()) {
            if (MarkushMatcherUtils.isNewAtom(atom, parentIndices)) {
                MarkushMatcherUtils.markOptionallySubstituted(atom);
                for (MolAtom ligand : atom.ligands()) {
                    MarkushMatcherUtils.markOptionallySubstituted(ligand);
                }
            }
        }
        if (checkOctopus(octopus)) {
            return Optional.of(octopus);
        }

        // Trimming is only tried for at most SSS_BASED_FRAGMENT_REDUCTION_MAX_ATOM_COUNT new
        // atoms, because the number of reduced candidates grows with the new atom count.
        final boolean reductionAllowed = newAtomCount <= SSS_BASED_FRAGMENT_REDUCTION_MAX_ATOM_COUNT;
        return reductionAllowed ? reducePartialOctopus(octopus, parentIndices) : Optional.empty();
    }

    /**
     * Breadth-first search that removes one terminal new atom at a time and returns the first
     * reduced candidate that matches. Candidates that fail but still have more than one new atom
     * are queued for further trimming; the local set skips reductions reached in more than one
     * way.
     */
    private Optional<Octopus> reducePartialOctopus(Octopus octopus, BitSet parentIndices) {
        final Set<Octopus> filter = new HashSet<>();
        final Queue<Octopus> queue = new ArrayDeque<>();
        queue.add(octopus);

        while (!queue.isEmpty()) {
            Octopus candidate = queue.poll();
            var mol = candidate.getMol();
            // Counting down keeps the index i valid for removal in the clone, since removal only
            // shifts atoms after it.
            for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
                MolAtom atom = mol.getAtom(i);
                if (MarkushMatcherUtils.isNewAtom(atom, parentIndices) && atom.getBondCount() == 1) {
                    Octopus newCandidate = candidate.clone();
                    newCandidate.getMol().removeAtom(i);
                    if (filter.add(newCandidate) && checkOctopusUniqueness(newCandidate)) {
                        if (checkOctopusMatching(newCandidate)) {
                            return Optional.of(newCandidate);
                        } else if (MarkushMatcherUtils.getNewAtomCount(newCandidate.getMol(), parentIndices) > 1) {
                            queue.add(newCandidate);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    private Optional<Octopus> findMcsBasedPartialOctopus(Octopus baseOctopus,
                                                         BitSet parentIndices,
                                                         boolean keepRings) {
        final Octopus octopus = derivePartialOctopus(baseOctopus);
        removeExplicitH(octopus);

        // The MCS search maps octopus atoms to compound atoms; the mapping then decides which
        // atoms to mark and which to drop.
        mcsSearchCount++;
        MaxCommonSubstructure mcs = MarkushMatcherUtils.initMcsSearcher(octopus.getMol(), compound, keepRings);
        McsSearchResult result = mcs.find();

        generateMcsBasedPartialOctopus(octopus, parentIndices, result);

        // The reduced octopus is kept only if it is still one connected piece and passes all
        // regular checks.
        return Optional.of(octopus)
                .filter(oct -> MarkushMatcherUtils.isConnected(oct.getMol()))
                .filter(this::checkOctopus);
    }

    /**
     * Marks each mapped atom whose compound partner has an unmapped neighbour as optionally
     * substituted, then removes the new atoms the MCS could not map. Marking runs first because
     * the mapping is indexed by the atom positions before removal.
     */
    private void generateMcsBasedPartialOctopus(Octopus octopus,
                                                BitSet parentIndices,
                                                McsSearchResult result) {
        final int[] atomMap = result.getAtomMapping();
        final int[] atomRevMap = result.getAtomReverseMapping();

        final Molecule mol = octopus.getMol();
        final int atomCount = mol.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            if (atomMap[i] > -1) {
                MolAtom compoundAtom = compound.getAtom(atomMap[i]);
                boolean hasUnmatchedLigand = compoundAtom.ligands().stream()
                        .map(compound::indexOf)
                        .anyMatch(j -> atomRevMap[j] == -1);
                if (hasUnmatchedLigand) {
                    MarkushMatcherUtils.markOptionallySubstituted(mol.getAtom(i));
                }
            }
        }

        Set<MolAtom> atomsToRemove = collectAtomsToRemove(octopus, parentIndices, result);
        // Atoms to remove are collected by identity and removed from the highest index down, so
        // earlier removals don't shift the atoms still to be checked.
        for (int i = atomCount - 1; i >= 0; i--) {
            if (atomsToRemove.contains(mol.getAtom(i))) {
                mol.removeAtom(i);
            }
        }
    }

    /**
     * Returns an aromatized clone flagged as partial; the base octopus is left unchanged.
     */
    private static Octopus derivePartialOctopus(Octopus baseOctopus) {
        final Octopus octopus = baseOctopus.clone();
        octopus.setPartial();
        MarkushMatcherUtils.aromatize(octopus.getMol());
        return octopus;
    }

    /**
     * Only unmapped atoms added by the current expansion are removed; unmapped atoms of the parent
     * stay.
     */
    private static Set<MolAtom> collectAtomsToRemove(Octopus octopus,
                                                     BitSet parentIndices,
                                                     McsSearchResult result) {
        final int[] atomMap = result.getAtomMapping();
        final Molecule mol = octopus.getMol();
        return mol.atoms().stream()
                .filter(atom -> atomMap[mol.indexOf(atom)] == -1)
                .filter(atom -> MarkushMatcherUtils.isNewAtom(atom, parentIndices))
                .collect(Collectors.toSet());
    }

    /**
     * Ascending score order puts R-atoms with more bonds first, then fewer fragments, then lower
     * atom index.
     */
    private List<MolAtom> collectSortedRatoms(Octopus octopus) {
        return MoleculeUtils.ratoms(octopus.getMol())
                .sorted(Comparator.comparing(a -> getRatomScore(octopus.getMol(), a)))
                .toList();
    }

    private long getRatomScore(Molecule mol, MolAtom ratom) {
        // The higher bond count is preferred to reduce the number of generated possibilities
        return (1L << (14 - ratom.getBondCount())) << 48 |
                ((long) (fragModel.getFragmentCount(ratom.getRgroup()))) << 32 |
                mol.indexOf(ratom);
    }

    private RgroupBridgeId getRelatedBridge(Octopus octopus, MolAtom ratom) {
        // A bridge is returned only if both R-groups it joins are still referenced in the octopus;
        // once either is expanded, no bridge transform applies.
        final RgroupBridgeId bridgeId = fragModel.getRelatedBridge(ratom.getRgroup());
        if (bridgeId != null) {
            Set<Integer> rgroupIds = MoleculeUtils.collectReferencedRgroupIds(octopus.getMol());
            if (rgroupIds.contains(bridgeId.getRgroupId1()) && rgroupIds.contains(bridgeId.getRgroupId2())) {
                return bridgeId;
            }
        }
        return null;
    }

    /**
     * Unlike checkOctopusMatching, this asks for an actual hit, whose atom mapping goes into the
     * result and the partial score.
     */
    private Optional<SearchHit> findTerminalOctopusHit(Octopus octopus) {
        try {
            Molecule query = createSubstructureQuery(octopus);
            SimpleSearcher searcher = initSubstructureSearcher(query);
            SearchHit hit = searcher.findNextHit();
            logOctopusMatchingResult(octopus, query, hit != null, Level.FINE);
            return Optional.ofNullable(hit);
        } catch (SearchException e) {
            checkTimeout();
            throw new MarkushMatcherException("Internal search exception.", e);
        }
    }

    private int getPartialOctopusScore(SearchHit hit) {
        // The score is the number of compound atoms covered by the hit.
        return MarkushMatcherUtils.getNumberOfMatchedTargetAtoms(hit, compound.getAtomCount());
    }

    /**
     * Holds the octopuses waiting for expansion, with complete and partial ones in separate lists,
     * and a filter set of every octopus ever added that serves as the duplicate check.
     */
    private static class OctopusQueue {

        final Set<Octopus> octopusFilter = new HashSet<>();
        List<Octopus> octopuses = new ArrayList<>();
        List<Octopus> partialOctopuses = new ArrayList<>();

        boolean isEmpty() {
            return octopuses.isEmpty() && partialOctopuses.isEmpty();
        }

        void add(Octopus octopus) {
            // An octopus equal to one added earlier in this search is dropped silently, even if
            // the earlier one was already polled.
            if (octopusFilter.add(octopus)) {
                List<Octopus> list = octopus.isComplete() ? octopuses : partialOctopuses;
                list.add(octopus);
            }
        }

        boolean isUnique(Octopus octopus) {
            return !octopusFilter.contains(octopus);
        }

        public Octopus poll() {
            // Takes the most recently added complete octopus first and falls back to partial ones;
            // callers check isEmpty first, because removing from an empty list throws.
            List<Octopus> list = !octopuses.isEmpty() ? octopuses : partialOctopuses;
            return list.remove(list.size() - 1);
        }
    }

    /**
     * Per-element atom counts used only to reject candidates that have more atoms of some element
     * than the compound.
     */
    private static class HeavyAtomCounts {

        /**
         * Indexed by atomic number, so 119 slots cover 0 to 118; hydrogen, index 0 and numbers
         * above 118 are never counted.
         */
        private final int[] counts = new int[119];

        HeavyAtomCounts(Molecule molecule) {
            molecule.atoms().stream()
                    .mapToInt(MolAtom::getAtno)
                    .filter(a -> a > 1 && a <= 118)
                    .forEach(a -> counts[a]++);
        }

        boolean isLessThanOrEqualTo(HeavyAtomCounts other) {
            // True only if every element from 2 to 118 occurs at most as often here as in the
            // other molecule.
            return IntStream.rangeClosed(2, 118).allMatch(i -> counts[i] <= other.counts[i]);
        }
    }
}

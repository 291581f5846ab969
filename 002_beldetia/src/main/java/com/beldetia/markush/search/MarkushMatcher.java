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
import com.beldetia.markush.model.ClaimHierarchyAdapter;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.model.RlogicCondition;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.markush.util.StreamUtils;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.util.rgmol.OccurrenceParser;
import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A class for searching a compound in a Markush structure. A {@link MarkushMatcher} instance is initialized by a
 * Markush and a compound (aka product), then the {@link #find()} method identifies a matching (if any) between
 * the Markush and the product.
 * <p>
 * The following features are not accepted:
 * <ul>
 *   <li>
 *     Reactions are not accepted.
 *   </li>
 *   <li>
 *     R-logic conditions are not accepted together with the {@link MarkushMatchingType#PARTIAL} matching type.
 *   </li>
 *   <li>
 *     Unsupported R-logic conditions (see {@link #hasUnsupportedRlogicCondition(Molecule)}) are not accepted.
 *   </li>
 * </ul>
 * <p>
 * Partial matching is supported by the {@link MarkushMatchingType#PARTIAL} matching type.
 * <p>
 * The markush and the compound are checked when they are set. An exception is thrown when an invalid or
 * unsupported markush or compound is passed.
 * <p>
 * The {@link #find()} method throws a {@link MarkushMatcherTerminatedException} if it reaches the set time limit
 * or the thread is interrupted.
 * <p>
 * <strong>Thread safety:</strong> This class is not thread-safe.
 */
@Beta
public final class MarkushMatcher {

    private static final Logger logger = Logger.getLogger(MarkushMatcher.class.getName());

    /**
     * The maximum number of new atoms for which the SSS based reduction of a partial octopus is tried.
     */
    private static final int SSS_BASED_FRAGMENT_REDUCTION_MAX_ATOM_COUNT = 6;

    private final MarkushMatchingType matchingType;
    /**
     * Kept for the matcher's lifetime, so ratom ids stay distinct across all searches of this
     * instance.
     */
    private final MarkushMatcherUtils.IdGenerator ratomExpansionIdGenerator = new MarkushMatcherUtils.IdGenerator();

    private Molecule compound;
    private FragmentModel fragModel;
    private HeavyAtomCounts heavyAtomCountsOfCompound;
    private boolean hasRelativeQueryProperty;
    private Set<Integer> optionalRgroups;
    private Set<Integer> stableRgroups;
    private boolean searchFinished = false;
    private OctopusQueue octopusQueue = null;
    private MarkushEnumeratorFactory enumFactory;
    private MarkushMatching matching = null;
    private int matchingScore = 0;
    /**
     * Default is 60 seconds.
     */
    private long timeLimit = 60_000_000_000L; // nanoseconds
    private long startTime;
    private int duplicateCheckCount;
    private int substructureSearchCount;
    private int mcsSearchCount;

    /**
     * Constructs a new {@link MarkushMatcher} instance with the specified {@link MarkushMatchingType type}.
     *
     * @param matchingType The {@link MarkushMatchingType} to be used in the search.
     */
    public MarkushMatcher(MarkushMatchingType matchingType) {
        LicenseHandler.getInstance().checkLicense("Markush Search");
        this.matchingType = matchingType;
    }

    /**
     * Specifies a Markush structure for the search. A copy of the Markush is preprocessed and used.
     *
     * @param markush The new input Markush for the search.
     * @throws NullPointerException if markush is {@code null}.
     * @throws IllegalArgumentException if markush is not supported.
     */
    public void setMarkush(Molecule markush) {
        setMarkush(markush, true);
    }

    /**
     * Specifies a Markush structure for the search. The Markush is preprocessed before the search.
     *
     * @param markush The new input Markush for the search.
     * @param clone Whether a copy of the markush is used.
     * @throws NullPointerException if markush is {@code null}.
     * @throws IllegalArgumentException if markush is not supported.
     */
    public void setMarkush(Molecule markush, boolean clone) {
        Preconditions.checkNotNull(markush);
        // Without a copy, preprocessing works on the caller's molecule. setMarkush(FragmentModel)
        // uses this path with the model's own markush.
        Molecule targetMarkush = clone ? markush.clone() : markush;
        checkMarkush(matchingType, targetMarkush);
        fragModel = preprocessMarkush(targetMarkush);
        hasRelativeQueryProperty = MarkushMatcherUtils.hasRelativeQueryProperty(targetMarkush);
        optionalRgroups = MarkushMatcherUtils.collectOptionallyOccurringRgroups(targetMarkush);
        stableRgroups = MarkushMatcherUtils.collectStableRgroups(fragModel);
        searchFinished = false;
    }

    /**
     * Specifies a FragmentModel of a Markush structure for the search.
     *
     * @param fragModel The new input FragmentModel for the search.
     * @throws NullPointerException if fragModel is {@code null}.
     * @throws IllegalArgumentException if the Markush of fragModel is not supported.
     */
    public void setMarkush(FragmentModel fragModel) {
        setMarkush(fragModel.getMarkush(), false);
    }

    /**
     * Specifies a compound (aka product) for the search. A copy of the compound is used, its S-groups are
     * expanded and it is aromatized.
     *
     * @param compound The new compound (aka product) to search in the markush.
     * @throws NullPointerException if compound is {@code null}.
     * @throws IllegalArgumentException if compound is not supported.
     */
    public void setCompound(Molecule compound) {
        Preconditions.checkNotNull(compound);
        Molecule clonedCompound = compound.clone();
        checkCompound(clonedCompound);
        this.compound = preprocessCompound(clonedCompound);
        // Counted on the preprocessed compound, so expanded S-group atoms are included in the
        // prefilter.
        heavyAtomCountsOfCompound = new HeavyAtomCounts(this.compound);
        searchFinished = false;
    }

    /**
     * Sets the time limit for this {@link MarkushMatcher}.
     *
     * @param limit the maximum time interval in milliseconds.
     *     If this is less than zero, then the time limit is set to {@code Long.MAX_VALUE}.
     *     If this is not less than 9223372036854 then the time limit is set to {@code Long.MAX_VALUE}.
     */
    public void setTimeLimit(long limit) {
        if (limit < 0) {
            timeLimit = Long.MAX_VALUE;
        } else {
            // Guards the conversion to nanoseconds against overflow: any limit from
            // Long.MAX_VALUE / 1_000_000 on would wrap. For example, 1500 ms becomes
            // 1_500_000_000 ns.
            timeLimit = limit < Long.MAX_VALUE / 1_000_000L ? limit * 1_000_000L : Long.MAX_VALUE;
        }
    }

    /**
     * Determines whether the input markush matches the specified product.
     *
     * @return {@code true} if the input markush matches the input product; {@code false} otherwise.
     * @throws MarkushMatcherException If an error occurs during the search.
     * @throws MarkushMatcherTerminatedException If the search is terminated due to the specified time limit.
     *
     * @see #setTimeLimit(long)
     */
    public boolean isMatching() {
        findMatching();
        return matching != null;
    }

    /**
     * Performs a search over the Markush to determine a matching. The method returns the found matching if any.
     *
     * @return a MarkushMatching instance or empty if none found.
     * @throws MarkushMatcherException If an error occurs during the search.
     * @throws MarkushMatcherTerminatedException If the search is terminated due to the specified time limit.
     *
     * @see #setTimeLimit(long)
     */
    public Optional<MarkushMatching> find() {
        findMatching();
        return Optional.ofNullable(matching);
    }

    int getInternalDuplicateCheckCount() {
        return duplicateCheckCount;
    }

    int getInternalSubstructureSearchCount() {
        return substructureSearchCount;
    }

    int getInternalMcsSearchCount() {
        return mcsSearchCount;
    }

    private static FragmentModel preprocessMarkush(Molecule markush) {
        MarkushMatcherUtils.expandSgroups(markush);
        MarkushMatcherUtils.convertSimpleHomologyGroups(markush);

        HomologyConversionUtil hcu = new HomologyConversionUtil();
        hcu.setMarkConvertedAtoms(false);
        hcu.setEqualTranslationAtomNeeded(false);
        hcu.setMol(markush);
        markush = hcu.getConvertedMol();
        int[] map = hcu.getMap();

        // Counts all atoms of the graph union, so R-group definition atoms also record their
        // original index. Later stages such as getOrigAtomIndices and isNewAtom read these
        // indices.
        int count = markush.getGraphUnion().getAtomCount();
        for (int i = 0; i < count; i++) {
            MarkushMatcherUtils.setOrigAtomIndex(markush.getAtom(i), map[i]);
        }
        FragmentModel fragModel = new BasicFragmentModel(markush, false);
        MarkushMatcherUtils.removeDuplicateFragments(fragModel);
        MarkushMatcherUtils.convertLinkNodesToRepeatingUnits(fragModel);
        MarkushMatcherUtils.convertRepeatingUnitsToRgroups(fragModel);
        return fragModel;
    }

    private static void checkMarkush(MarkushMatchingType matchingType, Molecule markush) {
        if (markush.isReaction()) {
            throw new IllegalArgumentException("Illegal Markush structure: reactions are not supported.");
        }
        if (matchingType == MarkushMatchingType.PARTIAL && hasRlogic(markush)) {
            throw new IllegalArgumentException("Illegal Markush structure: R-logic conditions are not supported "
                    + "together with PARTIAL matching type.");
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

    private void findMatching() {
        // The result is cached. Repeated find or isMatching calls return the same matching until
        // setMarkush or setCompound resets the flag; setTimeLimit does not reset it.
        if (searchFinished) {
            return;
        }
        initSearchData();
        Molecule scaffold = fragModel.getScaffold().clone();
        if (scaffold.isEmpty()) {
            handleEmptyScaffold();
        } else {
            // The scaffold is a clone, so expanding octopuses never alters the fragment model.
            generateOctopuses(scaffold).forEach(this::processOctopus);
            // The flag also serves as the stop signal once a complete terminal octopus has
            // matched.
            while (!searchFinished && !octopusQueue.isEmpty()) {
                expandOctopus(octopusQueue.poll())
                        .forEach(this::processOctopus);
            }
        }
        // Reached only when no exception was thrown. After a timeout the flag stays false, so the
        // next call restarts the search from scratch.
        searchFinished = true;
        disposeSearchData();
    }

    private void handleEmptyScaffold() {
        // Special case: an empty compound matches fully, a non-empty compound matches
        // only if FULL matching is not required
        MarkushMatchingType resultType;
        if (compound.isEmpty()) {
            // With an empty scaffold, an empty compound is reported as FULL even for PARTIAL. A
            // non-empty compound gives no matching for FULL, and otherwise a matching with an
            // empty molecule and an empty hit.
            resultType = matchingType == MarkushMatchingType.PARTIAL ? MarkushMatchingType.FULL : matchingType;
        } else {
            resultType = matchingType == MarkushMatchingType.FULL ? null : matchingType;
        }
        matching = resultType != null
                ? new MarkushMatching(resultType, new Molecule(), new SearchHit(new int[0]))
                : null;
    }

    private static boolean hasRlogic(Molecule markush) {
        return ClaimHierarchyAdapter.of(markush).hasRlogic();
    }

    public static boolean hasUnsupportedRlogicCondition(Molecule molecule) {
        ClaimHierarchyAdapter wrapper = ClaimHierarchyAdapter.of(molecule);
        if (!wrapper.hasRlogic()) {
            return false;
        }

        // conditions with dependent R-groups are not supported
        boolean hasAnyConditionWithDependentRgroup = wrapper.getRgroupsWithRlogicCondition().stream()
                .map(wrapper::getRlogicCondition)
                .anyMatch(RlogicCondition::hasDependentRgroup);
        if (hasAnyConditionWithDependentRgroup) {
            return true;
        }

        // optionally occurring R-groups with more than one attachment are not supported
        Set<Integer> optionalRgroups = MarkushMatcherUtils.collectOptionallyOccurringRgroups(molecule);
        // Optional R-groups are unsupported only when at least one of their R-atoms has two or
        // more bonds.
        if (!optionalRgroups.isEmpty() && MoleculeUtils.ratoms(molecule)
                .anyMatch(ratom -> ratom.getBondCount() > 1 && optionalRgroups.contains(ratom.getRgroup()))) {
            return true;
        }

        // Check whether the actual occurrence of any Rgroup violate the allowed range;
        // if restH is true, then this Rgroup can be ignored.
        for (int rgId : optionalRgroups) {
            RlogicCondition rlogicCondition = wrapper.getRlogicCondition(rgId);
            // R-groups with restH, or with a range containing ">0", are not checked here.
            if (rlogicCondition.isRestH() || rlogicCondition.getRange().contains(">0")) {
                continue;
            }

            OccurrenceParser parser = new OccurrenceParser(rlogicCondition.getRange());
            boolean hasAnyFragmentWithUnacceptedActualOccurrence = wrapper.stream()
                    .mapToInt(mol -> getRatomOccurrence(mol, rgId))
                    .filter(actualOccurrence -> actualOccurrence > 0)
                    .anyMatch(actualOccurrence -> hasUnacceptedBetweenMinAllowedAndTheActual(parser, actualOccurrence));
            if (hasAnyFragmentWithUnacceptedActualOccurrence) {
                return true;
            }
        }

        for (RgroupBridgeId bridgeId : wrapper.getBridgeIds()) {
            // if any condition affects any subelements of the bridges
            if (wrapper.hasRlogicCondition(wrapper.getRgroupId(bridgeId))
                    || wrapper.hasRlogicCondition(bridgeId.getRgroupId1())
                    || wrapper.hasRlogicCondition(bridgeId.getRgroupId2())) {
                return true;
            }
        }

        return false;
    }

    private static int getRatomOccurrence(Molecule mol, int rgroupId) {
        return (int) MoleculeUtils.ratoms(mol)
                .filter(atom -> atom.getRgroup() == rgroupId)
                .count();
    }

    private static boolean hasUnacceptedBetweenMinAllowedAndTheActual(
            OccurrenceParser parser, int actualOccurrence) {
        boolean minOccurrenceFound = false;
        // Scans the counts from 0 up to the actual occurrence. It reports true when an accepted
        // count is followed by a rejected one. For example, if {1, 3} is accepted and the actual
        // count is 3, then 1 is accepted and 2 is rejected, so the result is true. If {2, 3} is
        // accepted with actual 3, there is no gap, so the result is false.
        for (int occurrence = 0; occurrence <= actualOccurrence; occurrence++) {
            boolean acceptedOccurrence = parser.test(occurrence);
            minOccurrenceFound |= acceptedOccurrence;
            if (minOccurrenceFound && !acceptedOccurrence) {
                return true;
            }
        }
        return false;
    }

    private boolean checkOctopusRgroupOccurrence(Octopus octopus) {
        // Only terminal octopuses are checked for optionally occurring Rgroups
        if (optionalRgroups.isEmpty() || !octopus.isTerminal()) {
            return true;
        }
        for (int rgId : optionalRgroups) {
            String rlogicRange = fragModel.getRlogicCondition(rgId).getRange();
            OccurrenceParser parser = new OccurrenceParser(rlogicRange);

            // Occurrences are kept per R-group in context. The same R-group at different original
            // positions is therefore tested separately against the range.
            boolean hasInvalidOccurrence = octopus.getRgroupOccurrences().entrySet().stream()
                    .filter((entry) -> entry.getKey().getRgroupId() == rgId)
                    .anyMatch((entry) -> !parser.test(entry.getValue()));

            if (hasInvalidOccurrence) {
                return false;
            }
        }
        return true;
    }

    private void initSearchData() {
        octopusQueue = new OctopusQueue();
        enumFactory = MarkushMatcherUtils.createEnumeratorFactory();
        matching = null;
        matchingScore = 0;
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

    void processOctopus(Octopus octopus) {
        if (searchFinished) {
            return;
        }
        if (octopus.isTerminal()) {
            processTerminalOctopus(octopus);
        } else {
            octopusQueue.add(octopus);
        }
    }

    void processTerminalOctopus(Octopus octopus) {
        Optional<SearchHit> hit = findOctopusHit(octopus);
        if (!hit.isPresent()) {
            return;
        }
        // A complete terminal hit ends the search immediately. Partial hits only compete for the
        // best score, and the search continues.
        if (octopus.isComplete()) {
            matching = createResult(octopus, hit.get());
            searchFinished = true;
        } else {
            int score = getPartialOctopusScore(hit.get());
            // Strict comparison: on equal scores the first partial matching found is kept.
            if (score > matchingScore) {
                matching = createResult(octopus, hit.get());
                matchingScore = score;
            }
        }
    }

    private MarkushMatching createResult(Octopus octopus, SearchHit hit) {
        // A PARTIAL search that reaches a complete octopus reports FULL.
        MarkushMatchingType resultType = matchingType == MarkushMatchingType.PARTIAL && octopus.isComplete()
                ? MarkushMatchingType.FULL
                : matchingType;
        return new MarkushMatching(resultType, octopus.getMol(), hit);
    }

    private List<Octopus> expandOctopus(Octopus octopus) {
        List<MolAtom> ratoms = collectSortedRatoms(octopus);
        ratoms.forEach(ratom -> MarkushMatcherUtils.ensureRatomHasId(ratom, ratomExpansionIdGenerator));

        Map<String, List<Octopus>> expansions = new HashMap<>();
        List<Octopus> selectedExpansion = null;
        for (MolAtom ratom : ratoms) {
            String ratomId = MarkushMatcherUtils.getRatomId(ratom);
            // Once an expansion is selected, the remaining ratoms are expanded only to record
            // their filtered fragment lists. A ratom that already has a stored filter, or was
            // already expanded in this pass, adds nothing new.
            if (selectedExpansion != null && (octopus.getFilteredFragments(ratomId) != null
                    || expansions.containsKey(ratomId))) {
                continue;  // no need at all or we already have filtered
            }

            List<Octopus> currentExpansion = expandOctopus(octopus, ratom);
            expansions.put(MarkushMatcherUtils.getRatomId(ratom), currentExpansion);
            // The first ratom with at most one surviving child is taken at once, since it does not
            // widen the search. In PARTIAL mode the first ratom in score order is always taken.
            if (currentExpansion.size() <= 1 || isPartialMatchingAllowed()) {
                selectedExpansion = currentExpansion;
                break;  // do not expand the rest
                // (filtering is not needed if we have only one item, nor for partial matching)
            } else if (selectedExpansion == null) {
                selectedExpansion = currentExpansion;
            }
        }
        assert selectedExpansion != null;  // fails only if ratoms.isEmpty()

        if (!isPartialMatchingAllowed()) {
            // store the found filtered ratom expansions in the selected octopuses
            selectedExpansion.forEach(o -> expansions.forEach(o::storeFilteredFragments));
        }
        return selectedExpansion;
    }

    private List<Octopus> expandOctopus(Octopus octopus, MolAtom ratom) {
        List<Octopus> candidates = new ArrayList<>(expandRatom(octopus, ratom));

        RgroupBridgeId bridgeId = getRelatedBridge(octopus, ratom);
        // When both end R-groups of a bridge are still present, the bridge form is tried as well.
        // It is applied to a clone, so the direct expansion above is unaffected.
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
        if (!fragModel.hasRlogicCondition(rgroupId)) {
            return getFragmentsToInsert(octopus, ratom)
                    .map(fragment -> insertRgroupFragment(octopus, ratom, fragment, false))
                    .collect(Collectors.toList());
        }

        boolean restH = fragModel.getRlogicCondition(rgroupId).isRestH();
        RgroupInContext rgroupInContext = new RgroupInContext(rgroupId, MarkushMatcherUtils.getOrigAtomIndices(ratom));
        return getFragmentsToInsert(octopus, ratom)
                .map(fragment -> {
                    Octopus newOctopus = insertRgroupFragment(octopus, ratom, fragment, restH);
                    // Counts 1 when a fragment was inserted and 0 when the optional R-group was
                    // left out (null fragment).
                    newOctopus.addRgroupOccurrence(rgroupInContext, fragment.getValue() != null ? 1 : 0);
                    return newOctopus;
                })
                .collect(Collectors.toList());
    }

    private Stream<StreamUtils.Indexed<Molecule>> getFragmentsToInsert(Octopus octopus, MolAtom ratom) {
        int rgroupId = ratom.getRgroup();
        List<Molecule> originalFragments = fragModel.getFragments(rgroupId);

        Octopus.FilteredFragments filteredFragments = octopus.getFilteredFragments(MarkushMatcherUtils.getRatomId(ratom));
        if (filteredFragments != null) {
            return filteredFragments.stream()
                    .mapToObj(i -> StreamUtils.Indexed.of(i, i == -1 ? null : originalFragments.get(i)));
        }

        Stream<StreamUtils.Indexed<Molecule>> originalFragmentsWithIndices = StreamUtils.indexed(originalFragments);
        // Only optionally occurring R-groups get the extra "absent" choice, with index -1, after
        // their real fragments.
        return optionalRgroups.contains(rgroupId)
                ? Stream.concat(originalFragmentsWithIndices, Stream.of(StreamUtils.Indexed.of(-1, null)))
                : originalFragmentsWithIndices;
    }

    private static Octopus insertRgroupFragment(
            Octopus octopus, MolAtom ratom, StreamUtils.Indexed<Molecule> fragment, boolean restH) {
        Molecule mol = octopus.getMol();
        Molecule newMol = MarkushMatcherUtils.insertRgroupFragment(
                mol, mol.indexOf(ratom), fragment.getValue(), restH);
        Octopus newOctopus = octopus.clone(newMol);
        newOctopus.setLastExpandedFragmentIndex(fragment.getIndex());
        return newOctopus;
    }

    private List<Octopus> generateOctopuses(Molecule scaffold) {
        // The scaffold has an empty parent and no ratom. In PARTIAL mode the empty parent index
        // set sends it to the scaffold-level MCS search.
        return generateOctopuses(Octopus.EMPTY, null, Collections.singletonList(new Octopus(scaffold)));
    }

    private List<Octopus> generateOctopuses(Octopus parentOctopus, MolAtom ratom, List<Octopus> candidates) {
        checkTimeout();
        List<Octopus> expandedCandidates = candidates.stream()
                .map(this::expandSpecialMarkushFeatures)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        if (isPartialMatchingAllowed()) {
            return generateOctopusesForPartialMatching(parentOctopus, ratom, expandedCandidates);
        } else {
            return expandedCandidates.stream()
                    .filter(this::checkOctopus)
                    .collect(Collectors.toList());
        }
    }

    private List<Octopus> generateOctopusesForPartialMatching(
            Octopus parentOctopus, MolAtom ratom, List<Octopus> expandedCandidates) {
        if (parentOctopus.isPartial()) {
            // Children of a partial octopus get explicit H converted to implicit, like the partial
            // octopuses derived in this class.
            expandedCandidates.forEach(MarkushMatcher::removeExplicitH);
        }
        List<Octopus> newOctopuses = expandedCandidates.stream()
                .filter(this::prefilterOctopus)
                .filter(this::checkOctopusMatching)
                .collect(Collectors.toList());
        // In PARTIAL mode, partial octopuses are generated only when none of the candidates
        // matches as it is.
        if (!newOctopuses.isEmpty()) {
            // NOTE: a filtering here to reduce the number of octopuses to process
            return newOctopuses.stream()
                    .filter(this::checkOctopusUniqueness)
                    .collect(Collectors.toList());
        }
        return generatePartialOctopuses(parentOctopus, ratom, expandedCandidates);
    }

    // NOTE: ratom can be null
    private List<Octopus> generatePartialOctopuses(
            Octopus parentOctopus, MolAtom ratom, List<Octopus> expandedCandidates) {
        checkTimeout();
        Set<Octopus> partialOctopuses = new LinkedHashSet<>();
        if (ratom != null) {
            // The simplest partial form drops the ratom entirely and marks its neighbours as
            // optionally substituted.
            Optional.of(generateSimplePartialOctopus(parentOctopus, ratom))
                    .filter(this::checkOctopus)
                    .ifPresent(partialOctopuses::add);
        }
        BitSet parentIndices = MarkushMatcherUtils.getAllOrigAtomIndices(parentOctopus.getMol());
        expandedCandidates.stream()
                .map(o -> findPartialOctopus(o, parentIndices))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEachOrdered(partialOctopuses::add);
        return new ArrayList<>(partialOctopuses);
    }

    private List<Octopus> expandSpecialMarkushFeatures(Octopus octopus) {
        if (!MarkushMatcherUtils.containsSpecialMarkushFeature(octopus.getMol())) {
            return Collections.singletonList(octopus);
        }
        List<Octopus> expandedOctopuses = new ArrayList<>();
        MolEnumerator enumerator = enumFactory.createEnumerator(octopus.getMol());
        int count = 0;
        while (enumerator.hasMoreElements()) {
            expandedOctopuses.add(octopus.clone(enumerator.nextElement()));
            // Checks the timeout only on every 16th enumerated element, to keep the time query out
            // of the inner loop.
            if ((++count & 15) == 0) {
                checkTimeout();
            }
        }
        return expandedOctopuses;
    }

    private void checkTimeout() {
        // The elapsed nanoTime difference is compared with the limit; with Long.MAX_VALUE it never
        // triggers.
        if (System.nanoTime() - startTime > timeLimit) {
            throw new MarkushMatcherTerminatedException(
                    String.format("Matching process exceeded %dms.", timeLimit / 1_000_000L));
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new MarkushMatcherTerminatedException("The thread was interrupted.");
        }
    }

    private static void removeExplicitH(Octopus octopus) {
        Hydrogenize.convertExplicitHToImplicit(octopus.getMol());
    }

    private boolean checkOctopus(Octopus octopus) {
        return prefilterOctopus(octopus)
                && checkOctopusUniqueness(octopus)
                && checkOctopusRgroupOccurrence(octopus)
                && checkOctopusMatching(octopus);
    }

    private boolean prefilterOctopus(Octopus octopus) {
        // A cheap filter before substructure search. For every element from 2 to 118, the octopus
        // may not contain more atoms than the compound. For example, 3 nitrogens cannot match a
        // compound with 2. Hydrogens and atomic numbers outside that range are ignored.
        boolean canMatch = new HeavyAtomCounts(octopus.getMol()).isLessThanOrEqualTo(heavyAtomCountsOfCompound);
        if (!canMatch) {
            logOctopusMatchingResult(octopus, null, canMatch, Level.FINEST);
        }
        return canMatch;
    }

    private boolean checkOctopusUniqueness(Octopus octopus) {
        ++duplicateCheckCount;
        return octopusQueue.isUnique(octopus);
    }

    private boolean checkOctopusMatching(Octopus octopus) {
        checkTimeout();
        ++substructureSearchCount;
        try {
            Molecule query = createSubstructureQuery(octopus);
            SimpleSearcher searcher = initSubstructureSearcher(query, compound);
            boolean matching = searcher.isMatching();
            logOctopusMatchingResult(octopus, query, matching, Level.FINEST);
            return matching;
        } catch (SearchException e) {
            // The searcher was given only the remaining time. A search exception therefore reports
            // termination first when the limit has passed or the thread was interrupted, and is
            // wrapped as an internal error only otherwise.
            checkTimeout();
            throw new MarkushMatcherException("Internal search exception.", e);
        }
    }

    private SimpleSearcher initSubstructureSearcher(Molecule query, Molecule compound) {
        long millisLeft = (timeLimit - (System.nanoTime() - startTime)) / 1_000_000L;
        // Clamped so that the default or Long.MAX_VALUE limit still fits the searcher's int
        // millisecond parameter.
        int timeLimitForSearch = (int) Math.min(millisLeft, Integer.MAX_VALUE);
        return MarkushMatcherUtils.initSubstructureSearcher(query, compound, timeLimitForSearch);
    }

    private void logOctopusMatchingResult(Octopus octopus, Molecule query, boolean matching, Level level) {
        if (logger.isLoggable(level)) {
            try {
                logger.log(level, String.format(
                        "Octopus:  %s\nQuery:    %s\nTarget:   %s\nMatching: %s",
                        MolExporter.exportToFormat(octopus.getMol(), "cxsmarts"),
                        query == null ? "PREFILTERING" : MolExporter.exportToFormat(query, "cxsmarts"),
                        MolExporter.exportToFormat(compound, "cxsmiles"),
                        String.valueOf(matching)));
            } catch (IOException e) {
                logger.log(level, "Molecule export failed.", e);
            }
        }
    }

    private Molecule createSubstructureQuery(Octopus octopus) {
        Molecule query = octopus.getMol().clone();
        MarkushMatcherUtils.aromatize(query);
        List<MolAtom> ratoms = MoleculeUtils.collectRatoms(query);
        // The relative properties are cleared only while ratoms are present, since removing or
        // replacing those ratoms changes the neighbourhood of the atoms they are bound to.
        if (!ratoms.isEmpty()) {
            removeRelativeQueryProperties(query);
        }
        // SUBSTRUCTURE matching skips the as-drawn restriction, so the compound may carry extra
        // substituents anywhere.
        if (!isSubstructureMatchingAllowed()) {
            addQueryPropertiesForFullMatching(query, ratoms);
        }
        removeOrReplaceRatoms(query, ratoms);
        return query;
    }

    private void removeRelativeQueryProperties(Molecule query) {
        // Needed only if the markush carried a relative query property or any R-logic condition.
        if (!hasRelativeQueryProperty && !fragModel.hasRlogic()) {
            return;
        }
        for (MolAtom atom : query.atoms()) {
            MarkushMatcherUtils.removeRelativeQueryProperty(atom, "rb");

            // NOTE: if an atom has a ligand with atomic number 134 => remove 's' query property
            if (atom.ligands().stream().anyMatch(a -> a.getAtno() == MolAtom.RGROUP)) {
                MarkushMatcherUtils.removeRelativeQueryProperty(atom, "s");
            }
        }
    }

    private static void addQueryPropertiesForFullMatching(Molecule query, Collection<MolAtom> ratoms) {
        // Every query atom starts as "substituted as drawn". Neighbours of ratoms and optionally
        // substituted atoms are then exempted, because they may carry more substituents in the
        // compound.
        Set<MolAtom> substitutionsAsDrawn = new HashSet<>(query.atoms());

        // Remove those substitutions that can have possible substitutions (i.e. those connected to ratoms)
        ratoms.forEach(ratom -> ratom.ligands().forEach(substitutionsAsDrawn::remove));

        // Remove those substitutions that can have optional substitutions
        query.atoms().stream()
                .filter(MarkushMatcherUtils::isOptionallySubstituted)
                .forEach(substitutionsAsDrawn::remove);

        // Add a query property to the remaining substitutions to indicate they are all substitutions as drawn
        substitutionsAsDrawn.forEach(MarkushMatcherUtils::addSubstitutionsAsDrawnProperty);
    }

    private void removeOrReplaceRatoms(Molecule query, Collection<MolAtom> ratoms) {
        ratoms.forEach(ratom -> {
            // Atoms of stable R-groups stay in the query as atomic number 131 rather than being
            // removed. In PARTIAL mode this happens only when the R-atom has two or more bonds.
            boolean replaceWithAnyAtom = stableRgroups.contains(ratom.getRgroup())
                    && (ratom.getBondCount() >= 2 // in this case the optional substitution also matters
                    || matchingType != MarkushMatchingType.PARTIAL);
            if (replaceWithAnyAtom) {
                ratom.set(new MolAtom(131));
            } else {
                query.removeAtom(ratom);
            }
        });
    }

    private Optional<Octopus> findPartialOctopus(Octopus baseOctopus, BitSet parentIndices) {
        return parentIndices.isEmpty()
                ? findPartialScaffoldOctopus(baseOctopus, parentIndices)
                : findPartialChildOctopus(baseOctopus, parentIndices);
    }

    private Optional<Octopus> findPartialScaffoldOctopus(Octopus baseOctopus, BitSet parentIndices) {
        // MCS is tried first with keepRings false. The keepRings variant is used only when that
        // yields nothing.
        Optional<Octopus> result = findMcsBasedPartialOctopus(baseOctopus, parentIndices, false);
        return result.isPresent()
                ? result
                : findMcsBasedPartialOctopus(baseOctopus, parentIndices, true);
    }

    private Optional<Octopus> findPartialChildOctopus(Octopus baseOctopus, BitSet parentIndices) {
        int newAtomCount = MarkushMatcherUtils.getNewAtomCount(baseOctopus.getMol(), parentIndices);
        Optional<Octopus> result = findSssBasedPartialOctopus(baseOctopus, parentIndices, newAtomCount);
        // The MCS fallback runs only with more than one new atom. With a single new atom, the SSS
        // attempt and its reduction already cover the options.
        return !result.isPresent() && newAtomCount > 1
                ? findMcsBasedPartialOctopus(baseOctopus, parentIndices, false)
                : result;
    }

    private Octopus generateSimplePartialOctopus(Octopus baseOctopus, MolAtom ratom) {
        int atomIndex = baseOctopus.getMol().indexOf(ratom);
        Octopus octopus = derivePartialOctopus(baseOctopus);
        octopus.setLastExpandedFragmentIndex(-1);
        octopus.getMol().getAtom(atomIndex).ligands().forEach(MarkushMatcherUtils::markOptionallySubstituted);
        octopus.getMol().removeAtom(atomIndex);
        removeExplicitH(octopus);  // for deficient valence
        return octopus;
    }

    private Optional<Octopus> findSssBasedPartialOctopus(Octopus baseOctopus, BitSet parentIndices, int newAtomCount) {
        Octopus octopus = derivePartialOctopus(baseOctopus);
        removeExplicitH(octopus);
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

        // Reduction tries many leaf-removal orders, so it is limited to small fragments (at most 6
        // new atoms).
        boolean reductionAllowed = newAtomCount <= SSS_BASED_FRAGMENT_REDUCTION_MAX_ATOM_COUNT;
        return reductionAllowed
                ? reducePartialOctopus(octopus, parentIndices)
                : Optional.empty();
    }

    private Optional<Octopus> reducePartialOctopus(Octopus octopus, BitSet parentIndices) {
        Set<Octopus> filter = new HashSet<>();
        Queue<Octopus> queue = new ArrayDeque<>();
        queue.add(octopus);
        while (!queue.isEmpty()) {
            Octopus candidate = queue.poll();
            Molecule mol = candidate.getMol();
            for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
                MolAtom atom = mol.getAtom(i);
                // Only new atoms with exactly one bond are removed. This keeps the parent part
                // intact and the rest connected.
                if (MarkushMatcherUtils.isNewAtom(atom, parentIndices) && atom.getBondCount() == 1) {
                    Octopus newCandidate = candidate.clone();
                    newCandidate.getMol().removeAtom(i);
                    // The local set avoids retesting within this reduction; the uniqueness check
                    // skips anything already queued.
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

    private Optional<Octopus> findMcsBasedPartialOctopus(Octopus baseOctopus, BitSet parentIndices, boolean keepRings) {
        Octopus octopus = derivePartialOctopus(baseOctopus);
        removeExplicitH(octopus);

        ++mcsSearchCount;
        MaxCommonSubstructure mcs = MarkushMatcherUtils.initMcsSearcher(octopus.getMol(), compound, keepRings);
        McsSearchResult result = mcs.find();
        generateMcsBasedPartialOctopus(octopus, parentIndices, result);

        // An MCS-based octopus is accepted only if it stays a single connected piece and passes
        // the full octopus check.
        return Optional.of(octopus)
                .filter(o -> MarkushMatcherUtils.isConnected(o.getMol()))
                .filter(this::checkOctopus);
    }

    private void generateMcsBasedPartialOctopus(Octopus octopus, BitSet parentIndices, McsSearchResult result) {
        int[] atomMap = result.getAtomMapping();
        int[] atomRevMap = result.getAtomReverseMapping();
        Molecule mol = octopus.getMol();

        // mark common atoms as optionally substituted if their compound counterpart has an unmatched ligand
        int atomCount = mol.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            // A mapped atom whose compound counterpart has a neighbour outside the MCS gets
            // marked, so the query allows that extra substituent.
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

        // Collected before any removal, because the MCS mapping is indexed by the original atom
        // positions.
        Set<MolAtom> atomsToRemove = collectAtomsToRemove(octopus, parentIndices, result);
        // Removal runs from the highest index down, so indices not yet visited stay valid.
        for (int i = atomCount - 1; i >= 0; i--) {
            if (atomsToRemove.contains(mol.getAtom(i))) {
                mol.removeAtom(i);
            }
        }
    }

    private static Octopus derivePartialOctopus(Octopus baseOctopus) {
        Octopus octopus = baseOctopus.clone();
        octopus.setPartial();
        MarkushMatcherUtils.aromatize(octopus.getMol());
        return octopus;
    }

    private static Set<MolAtom> collectAtomsToRemove(Octopus octopus, BitSet parentIndices, McsSearchResult result) {
        int[] atomMap = result.getAtomMapping();
        Molecule mol = octopus.getMol();
        // Parent atoms are always kept, even when the MCS leaves them unmapped.
        return mol.atoms().stream()  // to remove all "new" (i.e. not parent) atoms that are not in the MCS.
                .filter(atom -> atomMap[mol.indexOf(atom)] == -1)
                .filter(atom -> MarkushMatcherUtils.isNewAtom(atom, parentIndices))
                .collect(Collectors.toSet());
    }

    private List<MolAtom> collectSortedRatoms(Octopus octopus) {
        return MoleculeUtils.ratoms(octopus.getMol())
                .sorted(Comparator.comparing(a -> getRatomScore(octopus.getMol(), a)))
                .collect(Collectors.toList());
    }

    // NOTE: assumes the scores have enough space reserved
    private long getRatomScore(Molecule mol, MolAtom ratom) {
        // Packs three sort keys into one long that sorts ascending. Bits 48 and up hold 1 << (14 -
        // bondCount), so more bonds give a smaller key and those ratoms are expanded first. Bits
        // 32–47 hold the fragment count, so among equal bond counts the R-group with fewer
        // fragments comes first. The low 32 bits hold the atom index as a tie-breaker. For
        // example, 2 bonds, 3 fragments and index 5 give (1 << 12) << 48 | 3 << 32 | 5.
        return (1L << (14 - ratom.getBondCount())) << 48
                | ((long) fragModel.getFragmentCount(ratom.getRgroup())) << 32
                | mol.indexOf(ratom);
    }

    private long nonNegativeSubtract(long from, long value) {
        return from < value ? 0L : from - value;
    }

    private RgroupBridgeId getRelatedBridge(Octopus octopus, MolAtom ratom) {
        if (FragmentModelUtils.isRelatedToBridge(fragModel, ratom.getRgroup())) {
            RgroupBridgeId bridgeId = FragmentModelUtils.getRelatedBridge(fragModel, ratom.getRgroup());
            Set<Integer> rgroupIds = MoleculeUtils.collectRgroupIds(octopus.getMol());
            if (rgroupIds.contains(bridgeId.getRgroupId1()) &&
                    rgroupIds.contains(bridgeId.getRgroupId2())) {
                return bridgeId;
            }
        }
        return null;
    }

    private Optional<SearchHit> findOctopusHit(Octopus octopus) {
        try {
            Molecule query = createSubstructureQuery(octopus);
            SimpleSearcher searcher = initSubstructureSearcher(query, compound);
            SearchHit hit = searcher.findNextHit();
            logOctopusMatchingResult(octopus, query, hit != null, Level.FINE);
            return Optional.ofNullable(hit);
        } catch (SearchException e) {
            // As in checkOctopusMatching, a timeout or interrupt takes precedence over wrapping
            // the search exception.
            checkTimeout();
            throw new MarkushMatcherException("Internal search exception.", e);
        }
    }

    private int getPartialOctopusScore(SearchHit hit) {
        // The score is the number of compound atoms covered by the hit.
        return MarkushMatcherUtils.getNumberOfMatchedTargetAtoms(hit, compound.getAtomCount());
    }

    private static class OctopusQueue {

        final Set<Octopus> octopusFilter = new HashSet<>();
        List<Octopus> octopuses = new ArrayList<>();
        List<Octopus> partialOctopuses = new ArrayList<>();

        boolean isEmpty() {
            return octopuses.isEmpty() && partialOctopuses.isEmpty();
        }

        void add(Octopus octopus) {
            // The filter is never cleared during a search. An octopus equal to one seen before is
            // dropped, even if the earlier one was already polled, and isUnique stays false for
            // it.
            if (octopusFilter.add(octopus)) {
                List<Octopus> list = octopus.isComplete() ? octopuses : partialOctopuses;
                list.add(octopus);
            }
        }

        boolean isUnique(Octopus octopus) {
            return !octopusFilter.contains(octopus);
        }

        public Octopus poll() {
            // Complete octopuses are always drained before any partial one. Within each list the
            // last added is taken first, so the search proceeds depth-first.
            List<Octopus> list = !octopuses.isEmpty() ? octopuses : partialOctopuses;
            return list.remove(list.size() - 1);
        }
    }

    private static class HeavyAtomCounts {

        /**
         * Indexed directly by atomic number, from 0 to 118; indices 0 and 1 are never counted.
         */
        private final int[] counts = new int[119];

        HeavyAtomCounts(Molecule molecule) {
            molecule.atoms().stream()
                    .mapToInt(MolAtom::getAtno)
                    .filter(a -> a > 1 && a <= 118)
                    .forEach(a -> this.counts[a]++);
        }

        boolean isLessThanOrEqualTo(HeavyAtomCounts other) {
            return IntStream.rangeClosed(2, 118)
                    .allMatch(i -> counts[i] <= other.counts[i]);
        }
    }
}

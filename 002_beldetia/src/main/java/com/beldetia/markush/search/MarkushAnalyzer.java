/*
 * Decides whether a compound is covered by a Markush structure and, if it is, builds an atom
 * mapping for the match. The constructor checks and preprocesses both inputs: the compound is
 * cloned, tagged with origin indexes, stripped of explicit hydrogens and aromatized, and the
 * Markush is cloned, homology-converted and wrapped in a fragment model. The first call to
 * isMatching or findHit runs a depth-first search. The scaffold is enumerated into "octopus"
 * structures, and one R atom at a time is replaced by its R-group fragments; each new octopus is
 * kept only if it is unique and a query built from it still matches the compound. The first kept
 * octopus without R atoms is the match, its full hit is remapped to original atom indexes, and the
 * outcome is cached.
 */
package com.beldetia.markush.search;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.DuplicateFilter;
import com.beldetia.search.SimpleSearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Performs Markush analysis on a compound and a Markush structure.
 */
public class MarkushAnalyzer {

    private static final Logger logger = Logger.getLogger(MarkushAnalyzer.class.getName());

    /**
     * The caller's molecule, left unchanged; only its atom count is used, so hit rows cover atoms
     * that are missing from compound after its explicit hydrogens are removed.
     */
    private final Molecule origCompound;
    /**
     * Preprocessed clone that is the target of every search; each atom carries its index in
     * origCompound as a property, which transformHit reads back.
     */
    private final Molecule compound;
    /**
     * Scaffold and R-group fragments of the converted Markush, whose atoms carry their
     * pre-conversion indexes from preprocessMarkush.
     */
    private final FragmentModel fragModel;
    private final MarkushEnumeratorFactory enumFactory;
    /**
     * Remembers every octopus seen across the whole search, so a structure reached through
     * different expansion orders is explored once; shared by parallel stream workers and touched
     * only inside the synchronized checkOctopusUniqueness.
     */
    private final DuplicateFilter octopusFilter = new DuplicateFilter(false);

    /**
     * Set at the end of the first search so later calls reuse matchingOctopus and searchHit;
     * searchHit stays null when nothing matched.
     */
    private boolean searchDone = false;
    private Molecule matchingOctopus = null;
    private SearchHit searchHit = null;

    /**
     * Atomic because both counters are incremented from parallel stream workers;
     * duplicateCheckCount counts every candidate, octopusSearchCount only those that passed the
     * uniqueness filter.
     */
    private final AtomicInteger duplicateCheckCount = new AtomicInteger();
    private final AtomicInteger octopusSearchCount = new AtomicInteger();


    /**
     * Constructor.
     *
     * @param compound  Compound, must be {@link MoleculeUtils#isCompound(Molecule) valid compound}
     * @param markush   A valid Markush structure.
     * @exception IllegalArgumentException If any of the structures are invalid.
     */
    public MarkushAnalyzer(Molecule compound, Molecule markush) {
        LicenseHandler.getInstance().checkLicense("Markush Editor");
        this.origCompound = compound;
        this.compound = preprocessCompound(compound);
        this.fragModel = preprocessMarkush(markush);
        this.enumFactory = new MarkushEnumeratorFactory();
        // With homology enumeration off, homology groups left after preprocessing stay in the
        // octopuses and go to the searcher, whose homology translation option initSearch sets to
        // ALL.
        enumFactory.setEnumerateHomology(false);
    }


    /**
     * Checks whether the compound matches the Markush structure.
     *
     * @return True if the compound matches the Markush structure.
     */
    public boolean isMatching() {
        search();
        return searchHit != null;
    }


    /**
     * Creates a {@link SearchHit search hit} object that maps atoms of the Markush structure to the matching compound.
     *
     * @return Search hit, or null if the compound does not match the Markush structure.
     */
    public SearchHit findHit() {
        search();
        return searchHit;
    }


    /**
     * Returns the number of octopus compounds used in internal search.
     *
     * @return number of internally used octopus compounds
     */
    int getInternalSearchCount() {
        return octopusSearchCount.get();
    }


    /**
     * Returns the number of octopus compounds used in duplication check.
     *
     * @return number of octopus compounds used in duplication check
     */
    int getInternalDuplicateCheckCount() {
        return duplicateCheckCount.get();
    }


    /**
     * Rejects reactions and contracted S-groups, then works on a clone so the caller's Markush is
     * not modified; simple homology aliases are rewritten first, so that the conversion below sees
     * the rewritten forms.
     */
    private static FragmentModel preprocessMarkush(Molecule mol) {
        if (mol.isReaction()) {
            throw new IllegalArgumentException("Illegal Markush structure: reactions are not supported.");
        }
        if (MoleculeUtils.containsContractedSgroup(mol)) {
            throw new IllegalArgumentException("Illegal Markush structure: contracted S-groups are not supported.");
        }
        Molecule markush = mol.clone();
        MarkushAnalyzerUtils.convertSimpleHomologyGroups(markush);

        // Convert more complex homology groups
        HomologyConversionUtil hcu = new HomologyConversionUtil();
        hcu.setMarkConvertedAtoms(false);
        hcu.setEqualTranslationAtomNeeded(false);
        hcu.setMol(markush);
        markush = hcu.getConvertedMol();
        // map[i] is the pre-conversion index of converted atom i; storing it lets the final hit
        // name atoms of the Markush as the caller drew them.
        int[] map = hcu.getMap();
        int count = markush.getGraphUnion().getAtomCount();
        for (int i=0; i<count; i++) {
            MarkushAnalyzerUtils.setOrigAtomIndex(markush.getAtom(i), map[i]);
        }

        return new BasicFragmentModel(markush);
    }


    /**
     * Besides the isCompound check, contracted S-groups are rejected; the clone keeps the caller's
     * molecule unchanged.
     */
    private static Molecule preprocessCompound(Molecule mol) {
        if (!MoleculeUtils.isCompound(mol)) {
            throw new IllegalArgumentException("Illegal molecule: contains unsupported feature.");
        }
        if (MoleculeUtils.containsContractedSgroup(mol)) {
            throw new IllegalArgumentException("Illegal molecule: contracted S-groups are not supported.");
        }
        Molecule compound = mol.clone();
        // Indexes are stored before hydrogens are removed, so they still refer to the caller's
        // atom numbering after atoms drop out and the rest renumber.
        MarkushAnalyzerUtils.storeOrigAtomIndexes(compound);
        Hydrogenize.convertExplicitHToImplicit(compound);
        MarkushAnalyzerUtils.aromatize(compound);
        return compound;
    }


    /**
     * Uses the list as a stack: the last octopus is popped, and if it has no R atom left it is
     * fully expanded and has already passed every match filter, so it is the answer; otherwise its
     * expansions are pushed. If the stack empties, searchHit stays null.
     */
    private void search() {
        if (searchDone) {
            return;
        }

        // The scaffold goes through the same filters; if it fails the match check the list starts
        // empty and the loop never runs.
        List<Molecule> octopuses = new ArrayList<>(generateOctopuses(fragModel.getScaffold()));
        while (!octopuses.isEmpty()) {
            Molecule octopus = octopuses.remove(octopuses.size() - 1);
            if (!MoleculeUtils.containsRatom(octopus)) {
                matchingOctopus = octopus;
                findSearchHit();
                break;
            }
            octopuses.addAll(expandOctopus(octopus));
        }

        searchDone = true;
    }


    /**
     * Replaces one chosen R atom by each fragment of its R group. If the R atom belongs to a
     * bridge whose both ends are present, it also adds variants in which the two ends are merged
     * into one bridge R atom filled with bridge fragments. expandRGroup runs first because it
     * clones the octopus, while transformRGroupBridge then changes the octopus in place.
     */
    private List<Molecule> expandOctopus(Molecule octopus) {
        MolAtom rAtom = selectRAtomToExpand(octopus);
        int atomIndex = octopus.indexOf(rAtom);
        List<Molecule> candidates = new ArrayList<>(expandRGroup(octopus, atomIndex, rAtom.getRgroup()));
        RgroupBridgeId bridgeId = getRelatedBridge(rAtom, octopus);
        if (bridgeId != null) {
            int bridgeRGroupId = fragModel.getRgroupId(bridgeId);
            int bridgeAtomIndex = MarkushAnalyzerUtils.transformRGroupBridge(octopus, bridgeId.getRgroupId1(), bridgeId.getRgroupId2(), bridgeRGroupId);
            candidates.addAll(expandRGroup(octopus, bridgeAtomIndex, bridgeRGroupId));
        }
        return generateOctopuses(candidates);
    }


    private List<Molecule> generateOctopuses(Molecule scaffold) {
        return generateOctopuses(Collections.singletonList(scaffold));
    }


    /**
     * Enumerates variabilities, removes explicit hydrogens, then filters; the uniqueness check
     * comes before the match check, so only new structures are searched. collect keeps encounter
     * order even though the stream is parallel.
     */
    private List<Molecule> generateOctopuses(List<Molecule> candidates) {
        return candidates.parallelStream()
                .map(this::expandVariabilities)
                .flatMap(Collection::stream)
                .map(MarkushAnalyzerUtils::removeExplicitH)
                .filter(this::checkOctopusUniqueness)
                .filter(this::checkOctopusMatch)
                .collect(Collectors.toList());
    }


    /**
     * Molecules without enumerable features pass through unchanged; otherwise every enumerated
     * structure is gathered until the enumerator returns null.
     */
    private List<Molecule> expandVariabilities(Molecule candidate) {
        if (!MarkushAnalyzerUtils.isExpandable(candidate)) {
            return Collections.singletonList(candidate);
        }
        List<Molecule> expandedStructures = new ArrayList<>();
        MolEnumerator enumerator = enumFactory.createEnumerator(candidate);
        for (Molecule mol = enumerator.nextElement(); mol != null; mol = enumerator.nextElement()) {
            expandedStructures.add(mol);
        }
        return expandedStructures;
    }


    /**
     * Synchronized because octopusFilter is shared between threads; the octopus passes only when
     * octopusFilter.add returns true for its converted form.
     */
    private synchronized boolean checkOctopusUniqueness(Molecule octopus) {
        duplicateCheckCount.incrementAndGet();
        Molecule convOctopus = MarkushAnalyzerUtils.convertForDuplicateChecking(octopus);
        return octopusFilter.add(convOctopus);
    }


    /**
     * Works on a clone so the octopus itself stays intact for later expansion. R atoms are removed
     * after their ligands have been collected, because afterwards their bonds are gone. Example:
     * for C1–C2–R, only C1 gets the "s" query property, C2 does not, and R is deleted.
     * SearchException is wrapped in the unchecked MarkushAnalyzerException.
     */
    private boolean checkOctopusMatch(Molecule octopus) {
        octopusSearchCount.incrementAndGet();
        Molecule query = octopus.clone();

        // Transform scaffold to query
        List<MolAtom> rAtoms = MoleculeUtils.collectRatoms(query);
        MarkushAnalyzerUtils.convertRAtomRingsToOrAromatic(query);
        Set<MolAtom> ligandsAsDrawn = new HashSet<>(query.atoms());
        rAtoms.forEach(rAtom -> rAtom.ligands().forEach(ligandsAsDrawn::remove));
        ligandsAsDrawn.forEach(a -> a.setQProp("s", -2));
        rAtoms.forEach(query::removeAtom);

        // Search
        try {
            SimpleSearcher searcher = initSearch(query, 2);
            boolean match = searcher.isMatching();

            // Export happens only when FINE logging is on; an export failure is logged and does
            // not affect the returned match.
            if (logger.isLoggable(Level.FINE)) {
                try {
                    logger.fine("Query:  " + MolExporter.exportToFormat(query, "cxsmarts"));
                    logger.fine("Target: " + MolExporter.exportToFormat(compound, "cxsmiles"));
                    logger.fine("Match:  " + match);
                } catch (IOException e) {
                    logger.log(Level.INFO, "Molecule export failed.", e);
                }
            }
            return match;
        }
        catch (SearchException e) {
            throw new MarkushAnalyzerException("Internal search exception.", e);
        }
    }


    /**
     * searchType comes from the caller: 2 for the per-octopus check and 4 for the final hit. The
     * query is aromatized in place with the same call used on the compound, so both sides are
     * aromatized alike.
     */
    private SimpleSearcher initSearch(Molecule query, int searchType) {
        MolSearchOptions options = new MolSearchOptions(searchType);
        options.setHomologyNarrowTranslation(HomologyTranslationOption.ALL);
        options.setStereoSearchType(1);
        SimpleSearcher searcher = new BaseMolSearch(options);
        MarkushAnalyzerUtils.aromatize(query);
        searcher.setTarget(compound);
        searcher.setQuery(query);
        return searcher;
    }


    /**
     * get() needs at least one R atom; search calls expandOctopus only for octopuses where
     * containsRatom is true.
     */
    private MolAtom selectRAtomToExpand(Molecule octopus) {
        return MoleculeUtils.collectRatoms(octopus).stream()
                .max(Comparator.comparing(a -> getRAtomScore(octopus, a)))
                .get();
    }


    /**
     * Packs three keys into one int. Example: R atom at index 5 with 2 bonds whose R group has one
     * fragment scores (1<<24)|(2<<16)|5 = 16908293, so single-fragment groups win, then more
     * bonds, then a higher index. This order holds while the index is below 65536 and the bond
     * count below 256.
     */
    private int getRAtomScore(Molecule octopus, MolAtom rAtom) {
        return (fragModel.getFragmentCount(rAtom.getRgroup())==1? (1 << 24) : 0)
                | rAtom.getBondCount() << 16
                | octopus.indexOf(rAtom);
    }


    /**
     * insertRGroupFragment clones the octopus for each fragment, so every result is independent
     * and the octopus is left unchanged.
     */
    private List<Molecule> expandRGroup(Molecule octopus, int rAtomIndex, int rGroupId) {
        return fragModel.getFragments(rGroupId).stream()
                .map(fragment -> MarkushAnalyzerUtils.insertRGroupFragment(octopus, rAtomIndex, fragment))
                .collect(Collectors.toList());
    }


    /**
     * Returns the bridge only when R atoms for both of its R-group ids are still in the octopus;
     * otherwise returns null and no bridged variant is built.
     */
    private RgroupBridgeId getRelatedBridge(MolAtom rAtom, Molecule octopus) {
        if (FragmentModelUtils.isRelatedToBridge(fragModel, rAtom.getRgroup())) {
            RgroupBridgeId bridgeId = FragmentModelUtils.getRelatedBridge(fragModel, rAtom.getRgroup());
            Set<Integer> rGroupIds = MoleculeUtils.collectRgroupIds(octopus);
            if (rGroupIds.contains(bridgeId.getRgroupId1()) && rGroupIds.contains(bridgeId.getRgroupId2())) {
                return bridgeId;
            }
        }
        return null;
    }


    private void findSearchHit() {
        try {
            // Search type 4 on the matching octopus; the first hit is taken, and transformHit
            // throws if there is none.
            SimpleSearcher searcher = initSearch(matchingOctopus, 4);
            searchHit = transformHit(searcher.findNextHit());
        }
        catch (SearchException e) {
            throw new MarkushAnalyzerException("Internal search exception.", e);
        }
    }


    /**
     * Each row of the result is indexed by an atom of the original compound and holds the origin
     * indexes stored on the matched octopus atom. Example: compound atom 3 (original 4) hit by
     * octopus atom 7 with property "12,2" gives groupHit[4] = {12,2}.
     */
    private SearchHit transformHit(SearchHit searchHit) {
        if (searchHit == null) {
            throw new MarkushAnalyzerException("Full structure search failed.");
        }

        int[] revMap = MarkushAnalyzerUtils.getReverseHitMap(searchHit, compound.getAtomCount());
        int[][] groupHit = new int[origCompound.getAtomCount()][];
        for (int i=0; i<compound.getAtomCount(); i++) {
            int queryIndex = MarkushAnalyzerUtils.getOrigAtomIndex(compound.getAtom(i));
            int[] targetIndexes = MarkushAnalyzerUtils.getOrigAtomIndexes(matchingOctopus.getAtom(revMap[i]));
            groupHit[queryIndex] = targetIndexes;
        }
        // Rows still null are original atoms that have no counterpart in compound, such as
        // hydrogens removed by preprocessCompound.
        for (int j=0; j<groupHit.length; j++) {
            if (groupHit[j] == null) {
                // Atoms of the original compound not covered by the hit get a placeholder index
                groupHit[j] = new int[] { -2147483641 };
            }
        }
        return new SearchHit(groupHit);
    }
}

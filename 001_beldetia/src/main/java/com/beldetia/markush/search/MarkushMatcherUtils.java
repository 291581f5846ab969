/*
 * Static helpers for Markush matching that set up substructure and MCS searchers, track where
 * atoms came from in the Markush structure, and reshape fragment models before matching. Each
 * atom's origin is kept as a comma-separated list of indices in a string property.
 * storeOrigAtomIndices seeds the list, insertRgroupFragment and transformRgroupBridge carry it
 * into inserted or merged atoms, and calculateHitInMarkush reads it back as a SearchHit on the
 * Markush structure. Fragment-model rewrites remove duplicate fragments, turn bounded link nodes
 * into repeating units, and move every repeating unit after the first into a new R-group. Other
 * helpers classify R-groups as stable and give interchangeable R-atoms a shared id.
 */
package com.beldetia.markush.search;

import beldetia.common.util.StringTools;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.MarkushChecker;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.model.FragmentModelUtils;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.util.MolBreadthFirstSearch;
import com.beldetia.util.mol.DuplicateFilter;
import com.beldetia.util.mol.MoleculeUtils;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Static helper methods used by Markush matching.
 */
class MarkushMatcherUtils {

    /**
     * Passed unchanged to MarkushEnumeratorFactory in createEnumeratorFactory as the set of
     * Markush features that the enumerator expands.
     */
    private static final int FEATURES_TO_EXPAND = 6145;

    /**
     * Query-property key read with getQPropAsInt; an atom whose value equals AS_DRAWN has a
     * relative query property.
     */
    static final String SUBSTITUTIONS = "s";
    static final String RING_BONDS = "rb";

    /**
     * Value of the SUBSTITUTIONS or RING_BONDS query property that hasRelativeQueryProperty and
     * removeRelativeQueryProperty test for.
     */
    private static final int AS_DRAWN = -2;

    /**
     * The Markush atom property holds comma-separated flags, and OPTIONALLY_SUBSTITUTED is found
     * in it by a substring test.
     */
    private static final String MARKUSH_PROPERTY = "Markush";
    private static final String OPTIONALLY_SUBSTITUTED = "OptSub";

    /**
     * Value is a comma-separated list of original atom indices, for example "4" or "4,9", appended
     * to as fragments are inserted.
     */
    private static final String PROP_ORIG_ATOM_INDEX = "#orig_atom_index#";
    private static final String PROP_RATOM_ID = "#ratom_id#";

    /**
     * Shared template that is never given to a searcher directly; initSubstructureSearcher copies
     * it for each call, so a per-call timeout does not change the shared instance.
     */
    private static final MolSearchOptions substructureSearchOptions = new MolSearchOptions(2);
    /**
     * Both MCS option sets are built once in the static block and shared by every searcher; they
     * differ only in ring handling mode.
     */
    private static final McsSearchOptions mcsSearchOptions;
    private static final McsSearchOptions mcsSearchOptionsKeepRings;

    static {
        // Settings made here are carried into every copy that initSubstructureSearcher makes.
        substructureSearchOptions.setHomologyNarrowTranslation(HomologyTranslationOption.ALL);
        substructureSearchOptions.setStereoSearchType(1);

        mcsSearchOptions = new McsSearchOptions.Builder()
                .exactQueryAtomMatching(false)
                .exactQueryBondMatching(false)
                .chargeMatching(true)
                .isotopeMatching(true)
                .radicalMatching(true)
                .atomMapMatching(true)
                .ringHandlingMode(RingHandlingMode.MATCH_RING_BONDS)
                .connectedMode(true)
                .build();

        // The copying builder starts from every setting of mcsSearchOptions, so only the ring
        // handling mode differs.
        mcsSearchOptionsKeepRings = new McsSearchOptions.Builder(mcsSearchOptions)
                .ringHandlingMode(RingHandlingMode.KEEP_RINGS)
                .build();
    }

    private MarkushMatcherUtils() { }

    /**
     * The count check skips expansion for molecules that have no Sgroups.
     */
    static void expandSgroups(Molecule molecule) {
        if (molecule.getSgroupCount() > 0) {
            molecule.expandSgroups();
        }
    }

    static void aromatize(Molecule mol) {
        mol.aromatize(2);
    }

    /**
     * An empty molecule is reported as not connected, even before the fragment count is looked at.
     */
    static boolean isConnected(Molecule mol) {
        return mol.getAtomCount() > 0 && getFragmentCount(mol) == 1;
    }

    static int getFragmentCount(Molecule mol) {
        return mol.getFragCount(1);
    }

    /**
     * Builds fresh options with the template's search type, copies the template into them with
     * clonecopy, then sets only the timeout, so callers can use different time limits side by
     * side.
     */
    static SimpleSearcher initSubstructureSearcher(Molecule query, Molecule target, int timeLimit) {
        MolSearchOptions opts = new MolSearchOptions(substructureSearchOptions.getSearchType());
        substructureSearchOptions.clonecopy(opts);
        opts.setTimeoutLimitMilliseconds(timeLimit);

        SimpleSearcher searcher = new BaseMolSearch(opts);
        searcher.setQuery(query);
        searcher.setTarget(target);
        return searcher;
    }

    /**
     * keepRings picks the KEEP_RINGS variant instead of MATCH_RING_BONDS; FAST search mode is set
     * on each new instance and is not part of the shared options.
     */
    static MaxCommonSubstructure initMcsSearcher(Molecule query, Molecule compound, boolean keepRings) {
        McsSearchOptions opts = keepRings ? mcsSearchOptionsKeepRings : mcsSearchOptions;
        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(opts);
        mcs.setQuery(query);
        mcs.setTarget(compound);
        mcs.setSearchMode(SearchMode.FAST);
        return mcs;
    }

    static void setOrigAtomIndex(MolAtom atom, int index) {
        atom.putProperty(PROP_ORIG_ATOM_INDEX, String.valueOf(index));
    }

    /**
     * Stores each atom's current position as its original index, so this must run before atoms are
     * inserted or removed if the indices are to refer to the Markush structure as given.
     */
    static void storeOrigAtomIndices(Molecule mol) {
        int count = mol.getGraphUnion().getAtomCount();
        for (int i = 0; i < count; i++) {
            setOrigAtomIndex(mol.getAtom(i), i);
        }
    }

    /**
     * Each fragment atom gets the R-atom's index list merged into its own, so atoms inserted for
     * an R-group trace back to the R-atom they replaced, including through nested insertions.
     */
    static void propagateOrigAtomIndices(MolAtom ratom, Molecule fragment) {
        String ratomProp = getOrigAtomIndexProp(ratom);
        fragment.atoms().forEach(a -> a.putProperty(PROP_ORIG_ATOM_INDEX, extendOrigAtomIndexProp(a, ratomProp)));
    }

    /**
     * Merges without repeating a prefix: own "" with R-atom "5" gives "5"; own "2" with R-atom "5"
     * gives "2,5"; own "5" with R-atom "5,9" gives "5,9" because "5,9" starts with "5,".
     */
    private static String extendOrigAtomIndexProp(MolAtom a, String ratomProp) {
        String prop = getOrigAtomIndexProp(a);
        if (ratomProp.isEmpty() || prop.isEmpty()) {
            return prop + ratomProp;
        }
        return ratomProp.equals(prop) || ratomProp.startsWith(prop + ",") ? ratomProp : prop + "," + ratomProp;
    }

    /**
     * An atom without the property yields an empty array; each comma token is parsed as an int, so
     * a non-numeric token raises NumberFormatException.
     */
    static int[] getOrigAtomIndices(MolAtom atom) {
        String prop = getOrigAtomIndexProp(atom);
        if (prop.isEmpty()) {
            return new int[0];
        }

        String[] tokens = prop.split(",");
        int[] numbers = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            numbers[i] = Integer.parseInt(tokens[i]);
        }

        return numbers;
    }

    /**
     * Union of every index recorded on any atom; an atom with a list such as "3,7" sets both bits.
     */
    static BitSet getAllOrigAtomIndices(Molecule mol) {
        BitSet indices = new BitSet();
        for (MolAtom atom : mol.atoms()) {
            for (int i : getOrigAtomIndices(atom)) {
                indices.set(i);
            }
        }
        return indices;
    }

    /**
     * Returns "" rather than null when the property is absent, so callers can test isEmpty and
     * concatenate directly.
     */
    static String getOrigAtomIndexProp(MolAtom atom) {
        Object prop = atom.getProperty(PROP_ORIG_ATOM_INDEX);
        return prop != null ? prop.toString() : "";
    }

    /**
     * Only the first recorded index decides: indices [4,2] with bit 4 set in parentIndices is not
     * new. Atoms with no recorded index are never counted as new.
     */
    static boolean isNewAtom(MolAtom atom, BitSet parentIndices) {
        int[] indices = getOrigAtomIndices(atom);
        return indices.length > 0 && !parentIndices.get(indices[0]);
    }

    static int getNewAtomCount(Molecule mol, BitSet parentIndices) {
        return (int) mol.atoms().stream().filter(atom -> isNewAtom(atom, parentIndices)).count();
    }

    /**
     * True when either the substitution or the ring-bond query property holds the AS_DRAWN value.
     */
    static boolean hasRelativeQueryProperty(MolAtom atom) {
        return atom.getQPropAsInt(SUBSTITUTIONS) == AS_DRAWN ||
                atom.getQPropAsInt(RING_BONDS) == AS_DRAWN;
    }

    static boolean hasRelativeQueryProperty(Molecule mol) {
        return mol.atoms().stream().anyMatch(MarkushMatcherUtils::hasRelativeQueryProperty);
    }

    /**
     * Clears the property only when it holds AS_DRAWN; any other value is kept.
     */
    static void removeRelativeQueryProperty(MolAtom atom, String property) {
        if (atom.getQPropAsInt(property) == AS_DRAWN) {
            atom.setQProp(property, null);
        }
    }

    static void addSubstitutionsAsDrawnProperty(MolAtom atom) {
        atom.setQProp(SUBSTITUTIONS, AS_DRAWN);
    }

    /**
     * Substring test on the property's string form, so the token is found wherever it sits in the
     * comma-separated list.
     */
    static boolean isOptionallySubstituted(MolAtom atom) {
        Object markushProp = atom.getProperty(MARKUSH_PROPERTY);
        return markushProp != null && markushProp.toString().contains(OPTIONALLY_SUBSTITUTED);
    }

    /**
     * Hydrogen (atomic number 1) and atoms already marked are skipped; the token is put before any
     * existing non-blank value, so "X" becomes "OptSub,X".
     */
    static void markOptionallySubstituted(MolAtom atom) {
        if (!isOptionallySubstituted(atom) && atom.getAtno() != 1) {
            Object markushProp = atom.getProperty(MARKUSH_PROPERTY);
            String newProp = markushProp != null && !StringTools.isBlank(markushProp.toString()) ?
                             OPTIONALLY_SUBSTITUTED + "," + markushProp :
                             OPTIONALLY_SUBSTITUTED;
            atom.putProperty(MARKUSH_PROPERTY, newProp);
        }
    }

    /**
     * Works on a clone of mol, so ratomIndex addresses the same atom in the copy and the caller's
     * molecule is not changed. restH marks each R-atom neighbour with substitutions as drawn. A
     * null fragment means the R-atom is deleted rather than replaced. The fragment is cloned, and
     * the R-atom's index list is copied into it before insertion so the inserted atoms can be
     * mapped back.
     */
    static Molecule insertRgroupFragment(Molecule mol, int ratomIndex, Molecule fragment, boolean restH) {
        Molecule result = mol.clone();
        MolAtom ratom = result.getAtom(ratomIndex);
        if (restH) {
            ratom.ligands().forEach(MarkushMatcherUtils::addSubstitutionsAsDrawnProperty);
        }
        if (fragment != null) {
            Molecule fragmentClone = fragment.clone();
            propagateOrigAtomIndices(ratom, fragmentClone);
            AromUtil.aromatize(ratom, fragmentClone);
            ExpansionUtil.insertRgroupMember(result, ratom, fragmentClone, true);
        } else {
            result.removeAtom(ratomIndex);
        }
        return result;
    }

    /**
     * Homology enumeration is turned off on the factory.
     */
    static MarkushEnumeratorFactory createEnumeratorFactory() {
        MarkushEnumeratorFactory enumFactory = new MarkushEnumeratorFactory(FEATURES_TO_EXPAND);
        enumFactory.setEnumerateHomology(false);
        return enumFactory;
    }

    static boolean containsSpecialMarkushFeature(Molecule mol) {
        return MarkushChecker.containsLinkNode(mol) ||
                MarkushChecker.containsRepeatingUnit(mol) ||
                MarkushChecker.containsMulticenter(mol);
    }

    /**
     * Both R-group ids must occur on R-atoms that have at least one bond. If an id occurs more
     * than once, the last R-atom found is used. The two R-atoms are replaced by one new R-atom
     * carrying bridgeRgId and bonded to both former neighbours with cloned bonds. The new atom's
     * index list joins both originals, for example "3" and "8" give "3,8".
     */
    static MolAtom transformRgroupBridge(Molecule mol, int rgroupId1, int rgroupId2, int bridgeRgId) {
        MolAtom ratom1 = null;
        MolAtom ratom2 = null;
        for (MolAtom atom : MoleculeUtils.collectRatoms(mol)) {
            if (atom.getRgroup() == rgroupId1) {
                ratom1 = atom;
            } else if (atom.getRgroup() == rgroupId2) {
                ratom2 = atom;
            }
        }

        MolBond bond1 = ratom1.getBond(0);
        MolBond bond2 = ratom2.getBond(0);
        MolAtom r1Ligand = ratom1.getLigand(0);
        MolAtom r2Ligand = ratom2.getLigand(0);

        MolAtom newRatom = new MolAtom(MolAtom.RGROUP);
        newRatom.setRgroup(bridgeRgId);
        MolBond b1 = bond1.cloneBond(r1Ligand, newRatom);
        MolBond b2 = bond2.cloneBond(r2Ligand, newRatom);
        mol.add(newRatom);
        mol.add(b1);
        mol.add(b2);

        newRatom.putProperty(PROP_ORIG_ATOM_INDEX,
                            getOrigAtomIndexProp(ratom1) + "," + getOrigAtomIndexProp(ratom2));

        mol.removeAtom(ratom1);
        mol.removeAtom(ratom2);

        return newRatom;
    }

    /**
     * Only an RgMolecule can have optionally occurring R-groups; any other molecule gives an empty
     * set.
     */
    static Set<Integer> collectOptionallyOccurringRgroups(Molecule molecule) {
        if (!(molecule instanceof RgMolecule)) {
            return Set.of();
        }

        RgMolecule markush = (RgMolecule) molecule;
        return MarkushChecker.getRGroupsWithOptionalOccurrence(markush).stream()
                .map(markush::getRgroupId)
                .collect(Collectors.toSet());
    }

    /**
     * An R-group counts as stable when it has no R-logic condition and every one of its fragments
     * passes isStableFragment. The multiple-bond flag comes from how the R-group is used anywhere
     * in the model.
     */
    static Set<Integer> collectStableRgroups(FragmentModel fragModel) {
        Set<Integer> rgroupsWithMultipleBonds = collectRgroupsWithMultipleBonds(fragModel);
        return fragModel.getRgroupIds().stream()
                .filter(rgId -> !fragModel.hasRlogicCondition(rgId))
                .filter(rgId -> fragModel.getFragments(rgId).stream()
                        .allMatch(m -> isStableFragment(m, rgroupsWithMultipleBonds.contains(rgId))))
                .collect(Collectors.toSet());
    }

    /**
     * Collects the R-group numbers of R-atoms that have more than one bond in any fragment of the
     * model.
     */
    private static Set<Integer> collectRgroupsWithMultipleBonds(FragmentModel fragModel) {
        return fragModel.stream()
                .flatMap(MoleculeUtils::ratoms)
                .filter(atom -> atom.getBondCount() > 1)
                .map(MolAtom::getRgroup)
                .collect(Collectors.toSet());
    }

    /**
     * The fragment must attach through exactly one atom; two attachment points on different atoms
     * make it unstable. A single-atom fragment uses that atom.
     */
    static boolean isStableFragment(Molecule fragment, boolean usedWithMultipleBonds) {
        Set<MolAtom> attachedAtoms = collectAttachedAtoms(fragment);
        if (attachedAtoms.size() != 1) {
            return false;
        }
        MolAtom atom = attachedAtoms.iterator().next();

        // non-atomic homology groups used with multiple bonds are not stable
        if (usedWithMultipleBonds && atom.getAtno() == MolAtom.PSEUDO && isNonAtomicHomologyGroup(atom)) {
            return false;
        }

        // some special Markush constructs cannot be used for partial matching,
        // they are considered as unstable fragments
        return atom.getAtno() != MolAtom.RGROUP &&
                atom.getAtno() != 138 &&
                !MoleculeUtils.canBeHydrogen(atom) &&
                !atom.isLinkNode() &&
                !containsRepeatingUnit(fragment);
    }

    /**
     * The set removes duplicates, so several attachment points bonded to the same atom count as
     * one attached atom.
     */
    private static Set<MolAtom> collectAttachedAtoms(Molecule fragment) {
        return fragment.getAtomCount() == 1 ? Set.of(fragment.getAtom(0)) :
                MoleculeUtils.attachmentAtoms(fragment)
                        .flatMap(a -> a.ligands().stream())
                        .collect(Collectors.toSet());
    }

    /**
     * The homology group is looked up by the atom's alias string; no matching group means not a
     * non-atomic homology group.
     */
    private static boolean isNonAtomicHomologyGroup(MolAtom atom) {
        HomologyGroup hg = HomologyGroup.get(atom.getAliasstr());
        return hg != null && !hg.isAtomic();
    }

    /**
     * The count check avoids building the Sgroup array when there are no Sgroups.
     */
    private static boolean containsRepeatingUnit(Molecule fragment) {
        if (fragment.getSgroupCount() == 0) {
            return false;
        }
        return Arrays.stream(fragment.getSgroupArray()).anyMatch(sg -> sg instanceof RepeatingUnitSgroup);
    }

    /**
     * One row per atom of the structure, holding that atom's original Markush indices; atoms
     * without recorded indices give an empty row.
     */
    static SearchHit calculateHitInMarkush(Molecule structure) {
        int[][] groupHit = new int[structure.getAtomCount()][];
        for (int i = 0; i < groupHit.length; i++) {
            groupHit[i] = getOrigAtomIndices(structure.getAtom(i));
        }
        return new SearchHit(groupHit);
    }

    /**
     * Counts distinct valid target indices: with targetAtomCount 3, rows [1,2], [2] and [-1] give
     * 2, because 2 is counted once and -1 is skipped.
     */
    static int getNumberOfMatchedTargetAtoms(SearchHit hit, int targetAtomCount) {
        BitSet bitSet = new BitSet();
        for (int[] array : hit.getGroupHit()) {
            for (int i : array) {
                // skip negative and out-of-range indices
                if (i >= 0 && i < targetAtomCount) {
                    bitSet.set(i);
                }
            }
        }
        return bitSet.cardinality();
    }

    private static void setHomologyRingType(MolAtom atom, String ringType) {
        atom.putProperty("RINGTYPE", ringType);
    }

    /**
     * Appends to an existing TEXTNOTES value with a comma; an absent value is replaced by the note
     * alone.
     */
    private static void addHomologyTextNote(MolAtom atom, String note) {
        Object currentProp = atom.getProperty("TEXTNOTES");
        String newProp = currentProp == null ? note : currentProp + "," + note;
        atom.putProperty("TEXTNOTES", newProp);
    }

    /**
     * Each R-group's fragment list is replaced with the list DuplicateFilter returns.
     */
    public static void removeDuplicateFragments(FragmentModel fragModel) {
        for (int rgroupId : fragModel.getRgroupIds()) {
            List<Molecule> uniqueFrags = DuplicateFilter.filter(fragModel.getFragments(rgroupId), false);
            fragModel.setFragments(rgroupId, uniqueFrags, false);
        }
    }

    static void convertRepeatingUnitsToRgroups(FragmentModel fragModel) {
        fragModel.forEach(fragment -> convertRepeatingUnitsToRgroups(fragModel, fragment));
    }

    /**
     * Needs at least two leaf repeating units that contain atoms. The first stays in place and
     * each later one becomes a new R-group with consecutive ids; for example, with three units and
     * next free id 5, the second becomes R5 and the third R6.
     */
    private static void convertRepeatingUnitsToRgroups(FragmentModel fragModel, Molecule fragment) {
        if (fragment.getSgroupCount() < 2) {
            return;
        }

        List<Sgroup> repUnits = Arrays.stream(fragment.getSgroupArray())
                .filter(sg -> sg instanceof RepeatingUnitSgroup &&
                        sg.getChildSgroupCount() == 0 &&
                        sg.getAtomCount() > 0)
                .toList();
        if (repUnits.size() < 2) {
            return;
        }

        int rgId = FragmentModelUtils.findNextRgroupId(fragModel);
        for (Sgroup sg : repUnits.subList(1, repUnits.size())) {
            convertRepeatingUnitToRgroup(fragModel, fragment, (RepeatingUnitSgroup) sg, rgId);
            rgId++;
        }
    }

    /**
     * Units without atoms or crossing bonds are left unchanged. The new fragment is built before
     * the original is edited, because createNewFragmentFromRepeatingUnit looks up atoms and the
     * Sgroup by their index in the unchanged original.
     */
    private static void convertRepeatingUnitToRgroup(FragmentModel fragModel,
                                                     Molecule fragment,
                                                     RepeatingUnitSgroup repUnit,
                                                     int rgId) {
        MolAtom[] atoms = repUnit.getAtomArray();
        MolBond[] crossingBonds = repUnit.findCrossingBonds();
        if (atoms.length == 0 || crossingBonds.length == 0) {
            return;
        }

        Molecule newFragment = createNewFragmentFromRepeatingUnit(fragment, repUnit, atoms, crossingBonds);
        fragModel.addFragment(rgId, newFragment);

        MolAtom ratom = new MolAtom(MolAtom.RGROUP);
        ratom.setRgroup(rgId);
        // The new R-atom is placed at the first unit atom's coordinates.
        ratom.setXYZ(atoms[0].getX(), atoms[0].getY(), atoms[0].getZ());
        fragment.add(ratom);

        for (MolBond cb : crossingBonds) {
            MolBond bond;
            // Keeps the outer end of each crossing bond and swaps the unit end for the R-atom,
            // copying the bond flags.
            if (repUnit.isOuterAtom(cb.getAtom1())) {
                bond = new MolBond(cb.getAtom1(), ratom, cb.getFlags());
            } else {
                bond = new MolBond(ratom, cb.getAtom2(), cb.getFlags());
            }
            fragment.add(bond);
        }

        // The Sgroup is ungrouped before its atoms are removed; removing the atoms also removes
        // the old crossing bonds.
        fragment.ungroupSgroup(repUnit);
        Arrays.stream(atoms).forEach(fragment::removeAtom);
    }

    /**
     * Works on a clone and maps atoms across by index. Each outer atom becomes a new atom of type
     * 138 with attachment point order 1, 2, ... following the crossing-bond order. All Sgroups
     * except the repeating unit are ungrouped, and atoms outside the unit and its outer atoms are
     * deleted.
     */
    private static Molecule createNewFragmentFromRepeatingUnit(Molecule originalFragment,
                                                              RepeatingUnitSgroup repUnit,
                                                              MolAtom[] repUnitAtoms,
                                                              MolBond[] crossingBonds) {
        Molecule newFragment = originalFragment.clone();

        Set<MolAtom> newRepUnitAndOuterAtoms = new HashSet<>();
        for (MolAtom atom : repUnitAtoms) {
            newRepUnitAndOuterAtoms.add(newFragment.getAtom(originalFragment.indexOf(atom)));
        }

        for (int i = 0; i < crossingBonds.length; i++) {
            MolBond cb = crossingBonds[i];
            MolAtom outerAtom = repUnit.isOuterAtom(cb.getAtom1()) ? cb.getAtom1() : cb.getAtom2();
            MolAtom newOuterAtom = newFragment.getAtom(originalFragment.indexOf(outerAtom));
            newOuterAtom.set(new MolAtom(138));
            newOuterAtom.setRgroupAttachmentPointOrder(i + 1);
            newRepUnitAndOuterAtoms.add(newOuterAtom);
        }

        int repUnitIndex = originalFragment.indexOf(repUnit);
        // Goes from the last Sgroup down so ungrouping does not shift indices still to be visited;
        // comparing k with repUnitIndex relies on the clone keeping the original Sgroup order.
        for (int k = newFragment.getSgroupCount() - 1; k >= 0; k--) {
            if (k != repUnitIndex) {
                newFragment.ungroupSgroup(newFragment.getSgroup(k));
            }
        }

        // Removes atoms from the highest index down so the indices still to be checked stay valid.
        for (int i = newFragment.getAtomCount() - 1; i >= 0; i--) {
            if (!newRepUnitAndOuterAtoms.contains(newFragment.getAtom(i))) {
                newFragment.removeAtom(i);
            }
        }

        return newFragment;
    }

    static void convertLinkNodesToRepeatingUnits(FragmentModel fragModel) {
        fragModel.forEach(MarkushMatcherUtils::convertLinkNodesToRepeatingUnits);
    }

    /**
     * The link nodes are collected into a list first, so the molecule is not changed while its
     * atoms are being streamed.
     */
    static void convertLinkNodesToRepeatingUnits(Molecule mol) {
        List<MolAtom> linkNodes = mol.atoms().stream()
                .filter(MarkushMatcherUtils::isConvertibleLinkNode)
                .toList();
        linkNodes.forEach(linkNode -> convertLinkNodeToRepeatingUnit(mol, linkNode));
    }

    /**
     * Only link nodes allowing at most 10 repetitions are converted.
     */
    private static boolean isConvertibleLinkNode(MolAtom atom) {
        // convert only link nodes with limited repetition count
        return atom.isLinkNode() &&
                atom.getMaxRepetitions() <= 10;
    }

    /**
     * Only converts when both outer atoms resolve. The repetition counts are read before
     * removeLinkNode resets them to 1.
     */
    private static void convertLinkNodeToRepeatingUnit(Molecule mol,
                                                       MolAtom linkNode) {
        List<MolAtom> outerAtoms = getOuterAtoms(linkNode);
        List<MolAtom> repeatingAtoms = collectRepeatingAtoms(mol, linkNode, outerAtoms);
        if (outerAtoms.size() == 2) {
            int minCount = linkNode.getMinRepetitions();
            int maxCount = linkNode.getMaxRepetitions();
            removeLinkNode(linkNode);
            createRepeatingUnit(mol, linkNode, repeatingAtoms, outerAtoms, minCount, maxCount);
        }
    }

    /**
     * Outer-atom slots 0 and 1 hold ligand indices, and a negative value marks an unset slot,
     * which is dropped.
     */
    private static List<MolAtom> getOuterAtoms(MolAtom linkNode) {
        return IntStream.rangeClosed(0, 1)
                .map(linkNode::getLinkNodeOuterAtom)
                .filter(i -> i >= 0)
                .mapToObj(linkNode::getLigand)
                .toList();
    }

    /**
     * Runs a breadth-first search from the link node over the graph union with the outer atoms
     * excluded; the atoms it reaches form the repeated part.
     */
    private static List<MolAtom> collectRepeatingAtoms(Molecule mol, MolAtom linkNode, List<MolAtom> outerAtoms) {
        MolBreadthFirstSearch bfs = new MolBreadthFirstSearch(mol.getGraphUnion());
        outerAtoms.forEach(bfs::exclude);
        bfs.run(linkNode);

        return mol.atoms().stream()
                .filter(bfs::isReached)
                .toList();
    }

    /**
     * Setting repetitions to 1..1 and clearing both outer-atom slots removes the atom's link-node
     * settings.
     */
    private static void removeLinkNode(MolAtom linkNode) {
        linkNode.setMaxRepetitions(1);
        linkNode.setMinRepetitions(1);
        linkNode.setLinkNodeOuterAtom(0, -1);
        linkNode.setLinkNodeOuterAtom(1, -1);
    }

    /**
     * The subscript records the repetition range, for example min 1 and max 3 give "1-3".
     */
    private static void createRepeatingUnit(Molecule mol,
                                            MolAtom centerAtom,
                                            List<MolAtom> repeatingAtoms,
                                            List<MolAtom> outerAtoms, int minCount, int maxCount) {
        RepeatingUnitSgroup repUnit = new RepeatingUnitSgroup(mol, 2);
        repeatingAtoms.forEach(repUnit::add);
        repUnit.setSubscript(minCount + "-" + maxCount);
        repUnit.setConnectivity(2);
        mol.addSgroup(repUnit, true);
    }

    /**
     * Returns null when no id has been assigned, unlike getOrigAtomIndexProp, which returns "".
     */
    static String getRatomId(MolAtom ratom) {
        Object prop = ratom.getProperty(PROP_RATOM_ID);
        return prop != null ? prop.toString() : null;
    }

    /**
     * An existing id is kept. A single-bonded R-atom reuses the id of another single-bonded R-atom
     * with the same R-group number and bond type on the same neighbour. For example, two R1 atoms
     * single-bonded to one carbon get "0" and then "0" again. Any other R-atom gets a fresh id.
     */
    static void ensureRatomHasId(MolAtom ratom, IdGenerator idGenerator) {
        if (ratom.getProperty(PROP_RATOM_ID) != null) {
            return;
        }

        Optional<String> idOfInterchangeableRatom = Optional.empty();
        if (ratom.getBondCount() == 1) {
            int bondType = ratom.getBond(0).getType();
            idOfInterchangeableRatom = ratom.getLigand(0).ligands().stream()
                    .filter(a -> !a.equals(ratom))
                    .filter(a -> a.getAtno() == MolAtom.RGROUP)
                    .filter(a -> a.getRgroup() == ratom.getRgroup())
                    .filter(a -> a.getBondCount() == 1)
                    .filter(a -> a.getBond(0).getType() == bondType)
                    .map(MarkushMatcherUtils::getRatomId)
                    .filter(Objects::nonNull)
                    .findFirst();
        }
        // orElseGet advances the generator only when no shared id was found.
        ratom.putProperty(PROP_RATOM_ID, idOfInterchangeableRatom.orElseGet(idGenerator::nextId));
    }

    /**
     * Generates sequential string ids for R-atoms.
     */
    static class IdGenerator {

        /**
         * Ids start at "0" and go up by one per nextId call on this instance.
         */
        private long lastId = 0;

        String nextId() {
            return Long.toString(lastId++);
        }
    }
}

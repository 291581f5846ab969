/*
 * Static helpers for Markush matching. They normalise molecules by expanding sgroups, aromatising,
 * rewriting homology groups, and turning link nodes into repeating units and repeating units into
 * R-groups. They also build substructure and MCS searchers from shared static option templates.
 * Atom origin is tracked in a comma-separated string property: storeOrigAtomIndices stamps each
 * atom, and propagateOrigAtomIndices extends the lists when insertRgroupFragment splices in an
 * R-group member. isNewAtom, getNewAtomCount and calculateHitInMarkush read those lists back.
 * R-atoms also get string ids from ensureRatomHasId, which draws on a caller-owned IdGenerator.
 */
package com.beldetia.markush.search;

import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.standardizer.RemoveDuplicateFragmentsAction;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.util.MolBreadthFirstSearch;
import com.beldetia.search.util.rgmol.RgMolChecker;
import com.beldetia.search.util.rgmol.RgroupAttachmentChecker;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Non-instantiable holder of static helpers. initSubstructureSearcher copies its template before
 * adding a time limit, whereas initMcsSearcher hands one of the two MCS templates to each new
 * searcher as is.
 */
class MarkushMatcherUtils {

    /**
     * Feature set handed to MarkushEnumeratorFactory by createEnumeratorFactory.
     */
    private static final int FEATURES_TO_EXPAND = 6145;
    /**
     * Query property keys read with getQPropAsInt and written with setQProp; a value equal to
     * AS_DRAWN makes the property relative to the drawn structure.
     */
    static final String SUBSTITUTIONS = "s";
    static final String RING_BONDS = "rb";

    /**
     * Sentinel that hasRelativeQueryProperty and removeRelativeQueryProperty compare against;
     * addSubstitutionsAsDrawnProperty writes it.
     */
    private static final int AS_DRAWN = -2;
    private static final String MARKUSH_PROPERTY = "Markush";
    private static final String OPTIONALLY_SUBSTITUTED = "OptSub";
    /**
     * Holds a comma-separated list of integer indices such as "3" or "3,7", which
     * getOrigAtomIndices parses back into an array.
     */
    private static final String PROP_ORIG_ATOM_INDEX = "#orig_atom_index#";
    /**
     * Holds the string id assigned by ensureRatomHasId and read by getRatomId.
     */
    private static final String PROP_RATOM_ID = "#ratom_id#";
    private static final MolSearchOptions substructureSearchOptions;
    private static final McsSearchOptions mcsSearchOptions;
    private static final McsSearchOptions mcsSearchOptionsKeepRings;

    static {
        // Template only; each substructure searcher gets its own copy so that per-call timeouts
        // never touch this shared object.
        substructureSearchOptions = new MolSearchOptions(2);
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

        // Identical to mcsSearchOptions except that ring handling is KEEP_RINGS instead of
        // MATCH_RING_BONDS; initMcsSearcher selects it when keepRings is true.
        mcsSearchOptionsKeepRings = new McsSearchOptions.Builder(mcsSearchOptions)
                .ringHandlingMode(RingHandlingMode.KEEP_RINGS)
                .build();
    }

    private MarkushMatcherUtils() {
    }

    /**
     * Skips the expansion call entirely for molecules that have no sgroups.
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
     * An empty molecule counts as not connected; otherwise the result is true only when there is
     * exactly one fragment.
     */
    static boolean isConnected(Molecule mol) {
        return mol.getAtomCount() > 0 && mol.getFragCount(1) == 1;
    }

    static SimpleSearcher initSubstructureSearcher(Molecule query, Molecule compound, int timeLimit) {
        // A fresh options object of the same search type receives a copy of the template through
        // clonecopy, so the timeout set next applies to this searcher alone.
        MolSearchOptions opts = new MolSearchOptions(substructureSearchOptions.getSearchType());
        substructureSearchOptions.clonecopy(opts);
        opts.setTimeoutLimitMilliseconds(timeLimit);
        SimpleSearcher searcher = new BaseMolSearch(opts);
        searcher.setQuery(query);
        searcher.setTarget(compound);
        return searcher;
    }

    static MaxCommonSubstructure initMcsSearcher(Molecule query, Molecule compound, boolean keepRings) {
        McsSearchOptions opts = keepRings ? mcsSearchOptionsKeepRings : mcsSearchOptions;
        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(opts);
        mcs.setQuery(query);
        mcs.setTarget(compound);
        // FAST mode is set on every instance regardless of which option template was chosen.
        mcs.setSearchMode(SearchMode.FAST);
        return mcs;
    }

    static void setOrigAtomIndex(MolAtom atom, int index) {
        atom.putProperty(PROP_ORIG_ATOM_INDEX, String.valueOf(index));
    }

    /**
     * Atom i is stamped with the string "i". The loop bound comes from getGraphUnion() while the
     * atoms are fetched from mol itself.
     */
    static void storeOrigAtomIndices(Molecule mol) {
        int count = mol.getGraphUnion().getAtomCount();
        for (int i = 0; i < count; i++) {
            setOrigAtomIndex(mol.getAtom(i), i);
        }
    }

    /**
     * Each fragment atom's own origin list is extended with the R-atom's list, so after insertion
     * the atom records both its own entry and the R-atom it replaced.
     */
    static void propagateOrigAtomIndices(MolAtom ratom, Molecule fragment) {
        String ratomProp = getOrigAtomIndexProp(ratom);
        fragment.atoms().forEach(a -> a.putProperty(PROP_ORIG_ATOM_INDEX, extendOrigAtomIndexProp(a, ratomProp)));
    }

    private static String extendOrigAtomIndexProp(MolAtom a, String ratomProp) {
        String prop = getOrigAtomIndexProp(a);
        // When either side is empty, plain concatenation returns the other side without a stray
        // comma; for example, an own list "" with an R-atom list "4" gives "4".
        if (ratomProp.isEmpty() || prop.isEmpty()) {
            return prop + ratomProp;
        }
        // Duplicate guard: if the R-atom list already equals the atom's list or starts with it
        // followed by a comma, the R-atom list is kept unchanged. Examples: own "2" with R-atom
        // "5" gives "2,5", while own "2" with R-atom "2,5" stays "2,5". Without this check,
        // repeated propagation would keep lengthening the list.
        return ratomProp.equals(prop) || ratomProp.startsWith(prop + ",") ? ratomProp : prop + "," + ratomProp;
    }

    static int[] getOrigAtomIndices(MolAtom atom) {
        String prop = getOrigAtomIndexProp(atom);
        if (prop.isEmpty()) {
            return new int[0];
        }
        // Each token must be an integer; a malformed token makes Integer.parseInt throw
        // NumberFormatException.
        String[] tokens = prop.split(",");
        int[] numbers = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            numbers[i] = Integer.parseInt(tokens[i]);
        }
        return numbers;
    }

    /**
     * Union of every index in every atom's list; this is the set that isNewAtom expects as
     * parentIndices.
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

    static String getOrigAtomIndexProp(MolAtom atom) {
        return atom.getProperty(PROP_ORIG_ATOM_INDEX).toString();
    }

    /**
     * Only the first index in the list is tested, and an atom with an empty list is never new.
     * Example: an atom holding "9,4" with parent indices {0..5} is new, because bit 9 is clear.
     */
    static boolean isNewAtom(MolAtom atom, BitSet parentIndices) {
        int[] indices = getOrigAtomIndices(atom);
        return indices.length > 0 && !parentIndices.get(indices[0]);
    }

    static int getNewAtomCount(Molecule mol, BitSet parentIndices) {
        return (int)mol.atoms().stream()
                .filter(atom -> isNewAtom(atom, parentIndices))
                .count();
    }

    /**
     * True when either the substitution count or the ring-bond count is the AS_DRAWN sentinel.
     */
    static boolean hasRelativeQueryProperty(MolAtom atom) {
        return atom.getQPropAsInt(SUBSTITUTIONS) == AS_DRAWN || atom.getQPropAsInt(RING_BONDS) == AS_DRAWN;
    }

    static boolean hasRelativeQueryProperty(Molecule mol) {
        return mol.atoms().stream().anyMatch(MarkushMatcherUtils::hasRelativeQueryProperty);
    }

    static void removeRelativeQueryProperty(MolAtom atom, String property) {
        if (atom.getQPropAsInt(property) == AS_DRAWN) {
            // Only the sentinel value is cleared; an explicit numeric count is left in place.
            atom.setQProp(property, null);
        }
    }

    static void addSubstitutionsAsDrawnProperty(MolAtom atom) {
        atom.setQProp(SUBSTITUTIONS, AS_DRAWN);
    }

    static boolean isOptionallySubstituted(MolAtom atom) {
        Object markushProp = atom.getProperty(MARKUSH_PROPERTY);
        // A substring test, so it also matches when OptSub is one entry of a comma-separated
        // Markush property.
        return markushProp != null && markushProp.toString().contains(OPTIONALLY_SUBSTITUTED);
    }

    static void markOptionallySubstituted(MolAtom atom) {
        // Hydrogen (atomic number 1) is never tagged, and already-tagged atoms return early so the
        // tag is not added twice.
        if (isOptionallySubstituted(atom) || atom.getAtno() == 1) {
            return;
        }
        Object markushProp = atom.getProperty(MARKUSH_PROPERTY);
        // The tag is prepended: a missing or blank property becomes "OptSub", and an existing
        // "Foo" becomes "OptSub,Foo".
        String newProp = markushProp == null || StringUtils.isBlank(markushProp.toString()) ? OPTIONALLY_SUBSTITUTED : OPTIONALLY_SUBSTITUTED + ',' + markushProp;
        atom.putProperty(MARKUSH_PROPERTY, newProp);
    }

    /**
     * Works on a clone, so mol is left unchanged. When restH is true, every neighbour of the
     * R-atom gets substitutions set to as drawn. A null fragment means the R-atom is simply
     * deleted.
     */
    static Molecule insertRgroupFragment(Molecule mol, int ratomIndex, Molecule fragment, boolean restH) {
        Molecule result = mol.clone();
        MolAtom ratom = result.getAtom(ratomIndex);
        if (restH) {
            ratom.ligands().forEach(MarkushMatcherUtils::addSubstitutionsAsDrawnProperty);
        }
        if (fragment != null) {
            // The fragment is cloned so that writing origin indices does not alter the caller's
            // fragment.
            Molecule fragmentClone = fragment.clone();
            // Indices must be propagated before insertRgroupMember runs, while the R-atom still
            // exists in result.
            propagateOrigAtomIndices(ratom, fragmentClone);
            ExpansionUtil.insertRgroupMember(result, ratom, fragmentClone, true);
        } else {
            result.removeAtom(ratomIndex);
        }
        return result;
    }

    static MarkushEnumeratorFactory createEnumeratorFactory() {
        MarkushEnumeratorFactory enumFactory = new MarkushEnumeratorFactory(FEATURES_TO_EXPAND);
        enumFactory.setEnumerateHomology(false);
        return enumFactory;
    }

    /**
     * True if the molecule has any link node, repeating unit or multicenter.
     */
    static boolean containsSpecialMarkushFeature(Molecule mol) {
        return mol.atoms().stream().anyMatch(MolAtom::isLinkNode) ||
                ExpansionUtilHelper.containsRepeatingUnit(mol) ||
                ExpansionUtilHelper.containsMulticenter(mol);
    }

    /**
     * Replaces the R-atoms of rgroupId1 and rgroupId2 with one new R-atom of bridgeRgId, bonded to
     * both former neighbours through clones of their first bonds; mol is modified in place. The
     * new atom's origin list joins the two lists, so "3" and "8" give "3,8". If several R-atoms
     * share an id, the last one in collectRatoms order is used.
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

        // The new atom and bonds are added before the old R-atoms are removed, because the cloned
        // bonds come from bonds that belong to those R-atoms.
        mol.add(newRatom);
        mol.add(b1);
        mol.add(b2);
        newRatom.putProperty(PROP_ORIG_ATOM_INDEX, getOrigAtomIndexProp(ratom1) + "," + getOrigAtomIndexProp(ratom2));

        mol.removeAtom(ratom1);
        mol.removeAtom(ratom2);
        return newRatom;
    }

    static Set<Integer> collectOptionallyOccurringRgroups(Molecule molecule) {
        // A plain Molecule has no R-group definitions, so the result is an empty set.
        if (!(molecule instanceof RgMolecule)) {
            return Collections.emptySet();
        }
        final RgMolecule markush = (RgMolecule)molecule;
        return RgMolChecker.getRGroupsWithOptionalOccurrence(markush).stream().map(markush::getRgroupId).collect(Collectors.toSet());
    }

    static Set<Integer> collectStableRgroups(FragmentModel fragModel) {
        // An R-group is stable when it has no R-logic condition and all of its fragments pass
        // isStableFragment; an R-group with no fragments passes allMatch vacuously.
        return fragModel.getRgroupIds().stream()
                .filter(rgroupId -> !fragModel.hasRlogicCondition(rgroupId) && fragModel.getFragments(rgroupId).stream().allMatch(MarkushMatcherUtils::isStableFragment))
                .collect(Collectors.toSet());
    }

    /**
     * A fragment is stable when it is simple according to RgroupAttachmentChecker, has at least
     * one heavy attached atom, has no attached link node and contains no repeating-unit sgroup.
     */
    static boolean isStableFragment(Molecule fragment) {
        return RgroupAttachmentChecker.isSimpleFragment(fragment) &&
                containsAttachedHeavyAtom(fragment) &&
                !containsAttachedLinkNode(fragment) &&
                !containsRepeatingUnit(fragment);
    }

    private static boolean containsAttachedHeavyAtom(Molecule fragment) {
        // An attached atom counts as heavy unless it is an R-atom, has atomic number 138, or can
        // be hydrogen according to MoleculeUtils.canBeHydrogen.
        return getAttachedAtoms(fragment).anyMatch(atom -> atom.getAtno() != MolAtom.RGROUP && atom.getAtno() != 138 && !MoleculeUtils.canBeHydrogen(atom));
    }

    private static Stream<MolAtom> getAttachedAtoms(Molecule fragment) {
        // A single-atom fragment is its own attached atom; otherwise the attached atoms are the
        // neighbours of the attachment atoms.
        return fragment.getAtomCount() == 1 ?
                Stream.of(fragment.getAtom(0)) :
                MoleculeUtils.attachmentAtoms(fragment).flatMap(attAtom -> attAtom.ligands().stream());
    }

    private static boolean containsAttachedLinkNode(Molecule fragment) {
        return getAttachedAtoms(fragment).anyMatch(MolAtom::isLinkNode);
    }

    private static boolean containsRepeatingUnit(Molecule fragment) {
        if (fragment.getSgroupCount() == 0) {
            return false;
        }
        return Arrays.stream(fragment.getSgroupArray()).anyMatch(sg -> sg instanceof RepeatingUnitSgroup);
    }

    static SearchHit calculateHitInMarkush(Molecule structure) {
        // Entry i of the hit is the origin list of structure atom i, which maps each enumerated
        // atom back to Markush atom indices; an atom with an empty list gets an empty array.
        int[][] groupHit = new int[structure.getAtomCount()][];
        for (int i = 0; i < groupHit.length; i++) {
            groupHit[i] = MarkushMatcherUtils.getOrigAtomIndices(structure.getAtom(i));
        }
        return new SearchHit(groupHit);
    }

    /**
     * Counts distinct indices in the range [0, targetAtomCount), ignoring repeats and out-of-range
     * values. Example: group hit {{0,2},{2},{-1},{7}} with targetAtomCount 5 gives bits {0,2}, so
     * the count is 2.
     */
    static int getNumberOfMatchedTargetAtoms(SearchHit hit, int targetAtomCount){
        BitSet bitSet = new BitSet();

        for (int[] array : hit.getGroupHit()) {
            for (int i : array) {
                if (i < 0 || i >= targetAtomCount) {
                    continue;
                }

                bitSet.set(i);
            }
        }
        return bitSet.cardinality();
    }

    static void convertSimpleHomologyGroups(Molecule markush) {
        // Only pseudo atoms are examined, since only their alias string can name a homology group.
        markush.atoms().stream()
                .filter(a -> a.getAtno() == MolAtom.PSEUDO)
                .forEach(MarkushMatcherUtils::convertSimpleHomologyGroup);
    }

    private static void convertSimpleHomologyGroup(MolAtom atom) {
        HomologyGroup hg = HomologyGroup.get(atom.getAliasstr());
        // An alias that is not a known homology group leaves the atom unchanged.
        if (hg == null) {
            return;
        }
        // Each listed group is rewritten to a broader group's first alias, narrowed by RINGTYPE
        // and TEXTNOTES properties; every other group falls through to default and is left
        // unchanged.
        switch (hg) {
            case HALOGEN:
                atom.setAliasstr(AtomPropertyType.QueryAtom.X.name());
                break;
            case FUSED_HETERO_ALICYCLYL:
                atom.setAliasstr(HomologyGroup.HETERO_ALICYCLYL.getAliasNames().get(0));
                setHomologyRingType(atom, "FU");
                break;
            case FUSED_HETERO_ARYL:
                atom.setAliasstr(HomologyGroup.HETERO_ARYL.getAliasNames().get(0));
                setHomologyRingType(atom, "FU");
                break;
            case HETERO_CYCLYL:
                atom.setAliasstr(HomologyGroup.CYCLYL.getAliasNames().get(0));
                addHomologyTextNote(atom, "Q1-");
                break;
            case HETERO_MONO_CYCLYL:
                atom.setAliasstr(HomologyGroup.CYCLYL.getAliasNames().get(0));
                setHomologyRingType(atom, "MON");
                addHomologyTextNote(atom, "Q1-");
                break;
            case HETERO_MONO_ARYL:
                atom.setAliasstr(HomologyGroup.HETERO_ARYL.getAliasNames().get(0));
                setHomologyRingType(atom, "MON");
                break;
            case HALO_ALKYL:
                atom.setAliasstr(HomologyGroup.HETERO_SUBSTITUTED_ALKYL.getAliasNames().get(0));
                addHomologyTextNote(atom, "HAL1-,X0");
                break;
            case HYDROXY_ALKYL:
                atom.setAliasstr(HomologyGroup.HETERO_SUBSTITUTED_ALKYL.getAliasNames().get(0));
                addHomologyTextNote(atom, "O1-,X0");
                break;
            default:
                break;
        }
    }

    private static void setHomologyRingType(MolAtom atom, String ringType) {
        // Overwrites any existing ring type instead of appending to it.
        atom.putProperty("RINGTYPE", ringType);
    }

    private static void addHomologyTextNote(MolAtom atom, String note) {
        Object currentProp = atom.getProperty("TEXTNOTES");
        // Appends the new note with a comma when notes already exist, so several notes can
        // accumulate.
        String newProp = currentProp == null ? note : currentProp + "," + note;
        atom.putProperty("TEXTNOTES", newProp);
    }

    /**
     * Removes duplicate fragments from the fragment model.
     *
     * @param fragModel the fragments to deduplicate; modified in place
     */
    public static void removeDuplicateFragments(FragmentModel fragModel) {
        new RemoveDuplicateFragmentsAction(false).run(fragModel);
    }

    /**
     * Converts suitable repeating units to rgroups in place. If a fragment contains multiple repeating units then all but the first are converted.
     *
     * @param fragModel molecule fragments to process in place.
     */
    static void convertRepeatingUnitsToRgroups(FragmentModel fragModel) {
        fragModel.forEach(fragment -> convertRepeatingUnitsToRgroups(fragModel, fragment));
    }

    /**
     * Converts repeating units of the fragment to rgroups.
     * Modifies the source fragment in place.
     *
     * @param fragModel fragment model to update
     * @param fragment the fragment to check for repeating units
     */
    private static void convertRepeatingUnitsToRgroups(FragmentModel fragModel, Molecule fragment) {
        if (fragment.getSgroupCount() < 2) {
            // One sgroup can't overlap with itself
            return;
        }
        // Only leaf repeating units count: those with no child sgroups and at least one atom.
        List<Sgroup> repUnits = Arrays.stream(fragment.getSgroupArray())
                .filter(sg -> sg instanceof RepeatingUnitSgroup && sg.getChildSgroupCount() == 0 && sg.getAtomCount() > 0)
                .collect(Collectors.toList());
        if (repUnits.size() < 2) {
            return;
        }
        // Ids are consecutive from the next free id. Example: three units with next id 5 leave the
        // first unit in place and give the second 5 and the third 6.
        int rgId = FragmentModelUtils.findNextRgroupId(fragModel);

        // Keep the first repeating unit, convert the others in sgroup array order to new rgroups
        for (Sgroup sg : repUnits.subList(1, repUnits.size())){
            convertRepeatingUnitToRgroup(fragModel, fragment, (RepeatingUnitSgroup)sg, rgId++);
        }
    }

    /**
     * Copies the unit into a new fragment stored under rgId, then replaces the unit in the source
     * fragment with one R-atom. That R-atom is bonded to each outer atom through a new bond
     * carrying the crossing bond's flags.
     */
    private static void convertRepeatingUnitToRgroup(FragmentModel fragModel, Molecule fragment, RepeatingUnitSgroup repUnit, int rgId) {
        MolAtom[] atoms = repUnit.getAtomArray();
        MolBond[] crossingBonds = repUnit.findCrossingBonds();
        if (atoms.length == 0 || crossingBonds.length == 0) {
            // should not happen
            return;
        }
        Molecule newFragment = createNewFragmentFromRepeatingUnit(fragment, repUnit, atoms, crossingBonds);
        fragModel.addFragment(rgId, newFragment);

        MolAtom ratom = new MolAtom(MolAtom.RGROUP);
        ratom.setRgroup(rgId);
        ratom.setXYZ(atoms[0].getX(), atoms[0].getY(), atoms[0].getZ()); // place the ratom on the first repUnit atom
        ratom.putProperty("#orig_atom_index#", ""); // empty index, so the ratom is not counted as a new atom
        fragment.add(ratom);
        for (MolBond cb : crossingBonds) {
            // The outer atom keeps the same end of the bond it had in the crossing bond, and the
            // R-atom takes the end the unit atom had.
            MolBond bond = repUnit.isOuterAtom(cb.getAtom1())
                    ? new MolBond(cb.getAtom1(),ratom, cb.getFlags())
                    : new MolBond(ratom, cb.getAtom2(), cb.getFlags());
            fragment.add(bond);
        }
        // The sgroup is ungrouped before its atoms are removed.
        fragment.ungroupSgroup(repUnit);
        // remove the atoms of the repeating unit
        Arrays.stream(atoms).forEach(fragment::removeAtom);
    }

    /**
     * Clones the whole fragment and locates atoms in the clone by their index in the original.
     * Each outer atom is replaced by an atom of number 138 with attachment order i+1, so the first
     * crossing bond gets order 1. All other sgroups are then dropped, and every atom outside the
     * unit and its outer atoms is removed.
     */
    private static Molecule createNewFragmentFromRepeatingUnit(Molecule originalFragment, RepeatingUnitSgroup repUnit, MolAtom[] repUnitAtoms, MolBond[] crossingBonds) {
        Molecule newFragment = originalFragment.clone();
        Set<MolAtom> newRepUnitAndOuterAtoms = new HashSet<>();     // the atoms of the repeating unit and the outer ligands
        for (MolAtom atom : repUnitAtoms) {
            newRepUnitAndOuterAtoms.add(newFragment.getAtom(originalFragment.indexOf(atom)));
        }

        for (int i = 0; i < crossingBonds.length; i++) {
            MolBond cb = crossingBonds[i];
            MolAtom outerAtom = repUnit.isOuterAtom(cb.getAtom1()) ? (cb.getAtom1()) : (cb.getAtom2());
            MolAtom newOuterAtom = newFragment.getAtom(originalFragment.indexOf(outerAtom));
            // The outer atom's contents are overwritten through set, so it keeps its position in
            // the clone.
            newOuterAtom.set(new MolAtom(138));
            newOuterAtom.setRgroupAttachmentPointOrder(i+1);
            newRepUnitAndOuterAtoms.add(newOuterAtom);
        }

        int repUnitIndex = originalFragment.indexOf(repUnit);
        // Iterating downward means ungrouping sgroup k cannot shift repUnitIndex, which is either
        // below k or already passed.
        for (int k = newFragment.getSgroupCount() - 1; k >= 0; k--) {
            if (k != repUnitIndex) { // keep repUnit only
                newFragment.ungroupSgroup(newFragment.getSgroup(k));
            }
        }
        // Atoms are removed from the highest index downward so the indices still to be visited
        // stay valid.
        for (int i = newFragment.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = newFragment.getAtom(i);
            if (!newRepUnitAndOuterAtoms.contains(atom)) {
                newFragment.removeAtom(i);
            }
        }
        return newFragment;
    }

    static void convertLinkNodesToRepeatingUnits(FragmentModel fragModel) {
        fragModel.forEach(MarkushMatcherUtils::convertLinkNodesToRepeatingUnits);
    }

    static void convertLinkNodesToRepeatingUnits(Molecule mol) {
        // Link nodes are collected into a list first, so converting them does not disturb the
        // stream over mol's atoms.
        List<MolAtom> linkNodes = mol.atoms().stream()
                .filter(MarkushMatcherUtils::isConvertibleLinkNode)
                .collect(Collectors.toList());
        linkNodes.forEach(linkNode -> convertLinkNodeToRepeatingUnit(mol, linkNode));
    }

    private static boolean isConvertibleLinkNode(MolAtom atom) {
        // Link nodes whose maximum repetition count exceeds 10 are left as they are.
        return atom.isLinkNode() && atom.getMaxRepetitions() <= 10;
    }

    private static void convertLinkNodeToRepeatingUnit(Molecule mol, MolAtom linkNode) {
        List<MolAtom> outerAtoms = getOuterAtoms(linkNode);
        List<MolAtom> repeatingAtoms = collectRepeatingAtoms(mol, linkNode, outerAtoms);
        if (outerAtoms.size() == 2) { // only link nodes with two outer atoms are converted
            // The counts are read before removeLinkNode resets them to 1.
            int minCount = linkNode.getMinRepetitions();
            int maxCount = linkNode.getMaxRepetitions();
            removeLinkNode(linkNode);
            createRepeatingUnit(mol, linkNode, repeatingAtoms, outerAtoms, minCount, maxCount);
        }
    }

    private static List<MolAtom> getOuterAtoms(MolAtom linkNode) {
        // Checks outer-atom slots 0 and 1; a slot value of -1 is skipped, and any other value is
        // used as a ligand index.
        return IntStream.rangeClosed(0, 1)
                .map(linkNode::getLinkNodeOuterAtom)
                .filter(i -> i >= 0)
                .mapToObj(linkNode::getLigand)
                .collect(Collectors.toList());
    }

    private static List<MolAtom> collectRepeatingAtoms(Molecule mol, MolAtom linkNode, List<MolAtom> outerAtoms) {
        // Breadth-first search starts at the link node with the outer atoms excluded, so it
        // reaches the link node and every atom connected to it without passing an outer atom;
        // results come back in mol's atom order.
        MolBreadthFirstSearch bfs = new MolBreadthFirstSearch(mol.getGraphUnion());
        outerAtoms.forEach(bfs::exclude);
        bfs.run(linkNode);
        return mol.atoms().stream().filter(bfs::isReached).collect(Collectors.toList());
    }

    private static void removeLinkNode(MolAtom linkNode) {
        // Resets the node to a plain atom: repetitions become 1..1 and both outer slots become -1.
        linkNode.setMaxRepetitions(1);
        linkNode.setMinRepetitions(1);
        linkNode.setLinkNodeOuterAtom(0, -1);
        linkNode.setLinkNodeOuterAtom(1, -1);
    }

    private static void createRepeatingUnit(Molecule mol, MolAtom centerAtom, List<MolAtom> repeatingAtoms, List<MolAtom> outerAtoms, int minCount, int maxCount) {
        RepeatingUnitSgroup repUnit = new RepeatingUnitSgroup(mol, 2);
        repeatingAtoms.forEach(repUnit::add);
        // The head crossing bond goes to the first outer atom and the tail crossing bond to the
        // second.
        repUnit.setHeadCrossingBonds(new MolBond[] {centerAtom.getBondTo(outerAtoms.get(0))});
        repUnit.setTailCrossingBonds(new MolBond[] {centerAtom.getBondTo(outerAtoms.get(1))});
        // The subscript records the range, so a link node with 1 to 3 repetitions becomes "1-3".
        repUnit.setSubscript(minCount + "-" + maxCount);
        repUnit.setConnectivity(2);
        mol.addSgroup(repUnit, true);
    }

    static String getRatomId(MolAtom ratom) {
        Object prop = ratom.getProperty(PROP_RATOM_ID);
        // Returns null when ensureRatomHasId has not yet assigned an id.
        return prop == null ? null : prop.toString();
    }

    /**
     * Ensure that the specified ratom has an id. If the ratom already has one, it is kept. Otherwise, if the ratom
     * is interchangeable with another ratom that has an id, that id is assigned, else a new id is generated.
     *
     * @param ratom The ratom to check and generate id for
     * @param idGenerator The generator to create id from
     */
    static void ensureRatomHasId(MolAtom ratom, IdGenerator idGenerator) {
        if (ratom.getProperty(PROP_RATOM_ID) != null) {
            return;
        }
        // reuse the id of the first interchangeable ratom, if any
        Optional<String> idOfInterchangeableRatom = Optional.empty();
        if (ratom.getBondCount() == 1) { // only for a ratom with a single bond
            int bondType = ratom.getBond(0).getType();
            // The search looks at the siblings of the R-atom, meaning the other neighbours of its
            // single ligand. Example: with two R1 atoms single-bonded to the same carbon, the
            // second one processed takes the first one's id.
            idOfInterchangeableRatom = ratom.getLigand(0).ligands().stream()
                    .filter(a -> !a.equals(ratom)) // except the current
                    .filter(a -> a.getAtno() == MolAtom.RGROUP) // only ratoms
                    .filter(a -> a.getRgroup() == ratom.getRgroup()) // with the same rgroup
                    .filter(a -> a.getBondCount() == 1) // connected with a single bond
                    .filter(a -> a.getBond(0).getType() == bondType) // ... with the same bond type
                    .map(MarkushMatcherUtils::getRatomId) // get its id
                    .filter(Objects::nonNull)
                    .findFirst();
        }
        // orElseGet advances the generator only when no id is reused, so reused ids do not use up
        // numbers.
        ratom.putProperty(PROP_RATOM_ID, idOfInterchangeableRatom.orElseGet(idGenerator::nextId));
    }

    /**
     * Produces sequential decimal ids "0", "1", "2" and so on; each instance counts independently,
     * so ids are unique only within one generator.
     */
    static class IdGenerator {
        private long lastId = 0;

        String nextId() {
            // Post-increment makes the first call return "0".
            return Long.toString(lastId++);
        }
    }
}

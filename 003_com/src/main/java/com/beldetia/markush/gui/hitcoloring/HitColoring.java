/*
 * Records which atoms and bonds of a target structure a substructure-search hit covers, as boolean
 * arrays indexed over the target's graph union, together with a hit status per R-group. The
 * constructor uses the atoms' and bonds' set-sequence marks in the target as working state. It
 * clears them, lets the search library colour the hit, turns the library marks into HIT/UNUSED
 * marks, and, for R-group molecules, extends the hit. It then computes the R-group statuses and
 * finally copies the marks into the arrays. The apply methods write the stored pattern back onto a
 * molecule or a claim model after checking sizes, and merge ORs two colourings into a new one.
 */
package com.beldetia.markush.gui.hitcoloring;

import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchHitUtils;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.util.HydrogenExpansionFinder;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.util.rgmol.RgMolPart;
import com.beldetia.search.util.rgmol.RgMolPartIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.beldetia.markush.gui.hitcoloring.HitColoringUtils.HIT_SET_SEQ;
import static com.beldetia.markush.gui.hitcoloring.HitColoringUtils.UNUSED_SET_SEQ;

public class HitColoring {
    
    /**
     * Built without a hit, so its arrays have length zero. It clears every fragment when applied,
     * reports UNUSED for every R-group, and acts as the identity when merged from either side.
     */
    public static final HitColoring EMPTY = new HitColoring(new Molecule(), null, null) {
        @Override
        public void apply(GuiFragmentModel.ClaimModel claimModel) {
            for (Molecule mol : claimModel.getFragmentModel()) {
                clearHitColoring(mol);
            }
        }

        @Override
        public RgroupHitStatus getRgroupHitStatus(int rgroupId) {
            return RgroupHitStatus.UNUSED;
        }

        @Override
        HitColoring merge(HitColoring other) {
            return new HitColoring(other);
        }
    };
    
    /**
     * A query atom carrying this property blocks hydrogen extension next to the target atoms it is
     * matched to.
     */
    static final String PROP_EXCLUDE_HYDROGEN_HIT = "#exclude_hydrogen_hit#";
    
    /**
     * Entry i belongs to atom i of the target's graph union at construction time; the apply
     * methods require the same counts.
     */
    private final boolean[] hitAtoms;
    private final boolean[] hitBonds;
    private final Map<Integer, RgroupHitStatus> rgroupStatusMap; 

    /**
     * A null hit leaves both arrays all false, the map empty and the target untouched. Otherwise
     * order matters: marks are cleared first, and the statuses are computed after the extensions
     * so that added atoms count. The R-atom extension runs before the status calculation, and the
     * PARTIAL_MATCH it records is never raised to FULL_MATCH afterwards.
     */
    HitColoring(Molecule target, Molecule query, SearchHit hit) {
        MoleculeGraph unionMol = target.getGraphUnion();
        hitAtoms = new boolean[unionMol.getAtomCount()];
        hitBonds = new boolean[unionMol.getBondCount()];
        rgroupStatusMap = new HashMap<>();
        
        if (hit == null) {
            return;
        }
        clearHitColoring(target);
        applyHitColoring(target, query, hit);
        if (target instanceof RgMolecule) {
            RgMolecule markush = (RgMolecule) target;
            extendWithHydrogens(markush, query, hit);
            extendWithRatoms(markush);
            calculateRgroupStatusMap(markush);
        }
        storeHitColoring(target);
    }
    
    private HitColoring(HitColoring hc) {
        hitAtoms = hc.hitAtoms.clone();
        hitBonds = hc.hitBonds.clone();
        rgroupStatusMap = new HashMap<>(hc.rgroupStatusMap);
    }
    
    private static void clearHitColoring(Molecule target) {
        target.atoms().forEach(a -> a.setSetSeq(0));
        target.bonds().forEach(b -> b.setSetSeq(0));
    }
    
    /**
     * Bonds are converted before atoms because isJChemHitBond reads the library's raw atom marks,
     * which the atom loop then overwrites with HIT_SET_SEQ or UNUSED_SET_SEQ.
     */
    private void applyHitColoring(Molecule target, Molecule query, SearchHit hit) {
        int[] extendedSingleHit = SearchHitUtils.getExtendedSingleHit(hit);
        HitDisplayUtil.color(query, target, extendedSingleHit, getJChemColoringOptions());
        for (int j = 0; j < hitBonds.length; j++) {
            MolBond bond = target.getBond(j);
            bond.setSetSeq(isJChemHitBond(bond) ? HIT_SET_SEQ : UNUSED_SET_SEQ);
        }
        for (int i = 0; i < hitAtoms.length; i++) {
            MolAtom atom = target.getAtom(i); 
            atom.setSetSeq(isJChemHitAtom(atom) ? HIT_SET_SEQ : UNUSED_SET_SEQ);
        }
    }
    
    /**
     * An atom set sequence of 1 or 2 is treated as the library's hit marking.
     */
    private static boolean isJChemHitAtom(MolAtom atom) {
        return atom.getSetSeq() == 1 || atom.getSetSeq() == 2;
    }
    
    /**
     * A bond counts as a hit only when both end atoms are hits and the bond itself still has set
     * sequence 0.
     */
    private static boolean isJChemHitBond(MolBond bond) {
        return isJChemHitAtom(bond.getAtom1()) && isJChemHitAtom(bond.getAtom2()) && bond.getSetSeq() == 0;
    }
    
    private static HitColoringAndAlignmentOptions getJChemColoringOptions() {
        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.setColoringEnabled(true);
        return options;
    }
    
    private void storeHitColoring(Molecule target) {
        for (int i = 0; i < hitAtoms.length; i++) {
            hitAtoms[i] = target.getAtom(i).getSetSeq() == HIT_SET_SEQ;
        }
        for (int j = 0; j < hitBonds.length; j++) {
            hitBonds[j] = target.getBond(j).getSetSeq() == HIT_SET_SEQ;
        }
    }
    
    /**
     * A candidate is an unhit atom with exactly one bond whose effective neighbours are all hits
     * and none excluded; the hydrogen path found from that atom is then marked as hit.
     */
    private void extendWithHydrogens(Molecule target, Molecule query, SearchHit hit) {
        Set<MolAtom> excludedAtoms = getExcludedAtomsForHydrogenHits(target, query, hit);
        int count = target.getGraphUnion().getAtomCount();
        for (int i = 0; i < count; i ++) {
            MolAtom atom = target.getAtom(i);
            if (!HitColoringUtils.isHitAtom(atom) && atom.getBondCount() == 1 && canExtendWithHydrogens(target, atom, excludedAtoms)) {
                int[] path = HydrogenExpansionFinder.findHydrogenPath(target, i);
                addHydrogenHit(target, path, atom.getLigand(0));
            }
        }
    }
    
    /**
     * Returns false at the first neighbour that is unhit or excluded; an atom with no effective
     * neighbours passes.
     */
    private static boolean canExtendWithHydrogens(Molecule mol, MolAtom atom, Set<MolAtom> excludedAtoms) {
        for (MolAtom ligand : getEffectiveLigands(mol, atom)) {
            if (!HitColoringUtils.isHitAtom(ligand) || excludedAtoms.contains(ligand)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * When the single neighbour is a multicenter pseudo atom with a matching S-group, the check
     * uses that S-group's member atoms other than the centre, so every atom the multicenter stands
     * for has to be a hit. Otherwise it uses the direct ligands.
     */
    private static List<MolAtom> getEffectiveLigands(Molecule mol, MolAtom atom) {
        // 137: atomic number of the multicenter pseudo atom
        if (atom.getBondCount() == 1 && atom.getLigand(0).getAtno() == 137) {
            MolAtom multicenter = atom.getLigand(0);
            MulticenterSgroup multicenterSg = findMulticenterSgroup(mol, multicenter);
            if (multicenterSg != null) {
                List<MolAtom> list = new ArrayList<>();
                for (MolAtom ligand : multicenterSg.getAtomArray()) {
                    if (ligand != multicenter) {
                        list.add(ligand);
                    }
                }
                return list;
            }
        }
        return Arrays.asList(atom.getLigands());
    }
    
    /**
     * Matches the central atom by object identity and returns the first match, or null if there is
     * none.
     */
    private static MulticenterSgroup findMulticenterSgroup(Molecule molecule, MolAtom centralAtom) {
        for (Sgroup sg : molecule.getSgroupArray()) {
            if (sg instanceof MulticenterSgroup) {
                MulticenterSgroup multicenterSg = (MulticenterSgroup) sg;
                if (multicenterSg.getCentralAtom() == centralAtom) {
                    return multicenterSg;
                }
            }
        }
        return null;
    }
    
    /**
     * Walks the path starting from the given ligand, marking each atom and the bond from the
     * previous atom; a missing bond is skipped.
     */
    private void addHydrogenHit(Molecule target, int[] path, MolAtom ligand) {
        MolAtom prev = ligand;
        for (int index : path) {
            MolAtom atom = target.getAtom(index);
            atom.setSetSeq(HIT_SET_SEQ);
            addBondToHit(atom.getBondTo(prev));
            prev = atom;
        }
    }
    
    /**
     * Both end atoms are marked together with the bond, so no hit bond is left with an unhit end.
     */
    private void addBondToHit(MolBond bond) {
        if (bond != null) {
            bond.setSetSeq(HIT_SET_SEQ);
            bond.getAtom1().setSetSeq(HIT_SET_SEQ);
            bond.getAtom2().setSetSeq(HIT_SET_SEQ);
        }
    }
    
    /**
     * Collects the target atoms matched by flagged query atoms, skipping negative or out-of-range
     * indices; a group-hit row of {4, -1} adds only atom 4.
     */
    private static Set<MolAtom> getExcludedAtomsForHydrogenHits(Molecule target, Molecule query, SearchHit hit) {
        Set<MolAtom> result = new HashSet<>();
        int atomCount = target.getGraphUnion().getAtomCount();
        for (int i = 0; i < query.getAtomCount(); i++) {
            if (query.getAtom(i).getProperty(PROP_EXCLUDE_HYDROGEN_HIT) != null) {
                for (int k : hit.getGroupHit()[i]) {
                    if (k >= 0 && k < atomCount) {
                        result.add(target.getAtom(k));
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * The root part is recorded under -1. Parts without hit atoms leave the map unchanged and so
     * read as UNUSED; a member with all 5 of its atoms hit gives FULL_MATCH, while 3 of 5 gives
     * PARTIAL_MATCH.
     */
    private void calculateRgroupStatusMap(RgMolecule markush) {
        RgMolPartIterator it = new RgMolPartIterator(markush);
        while (it.hasNext()){
            RgMolPart part = it.next();
            int rgId = part.isRoot() ? -1 : part.getRgroupId();
            Molecule mol = part.getMol();
            int hitAtomCount = HitColoringUtils.getHitAtomCount(mol);
            if (hitAtomCount > 0) {
                boolean fullMatch = (hitAtomCount == mol.getAtomCount());
                updateRgroupStatus(rgId, fullMatch ? RgroupHitStatus.FULL_MATCH : RgroupHitStatus.PARTIAL_MATCH);
            }
        }
    }
    
    /**
     * PARTIAL_MATCH always replaces the current status, while FULL_MATCH only fills a missing or
     * UNUSED entry. A group with one fully hit member and one partially hit member therefore ends
     * as PARTIAL_MATCH in either order.
     */
    private void updateRgroupStatus(int rgId, RgroupHitStatus status) {
        RgroupHitStatus currentStatus = rgroupStatusMap.get(rgId);
        if (currentStatus == null
                || currentStatus == RgroupHitStatus.UNUSED
                || status == RgroupHitStatus.PARTIAL_MATCH) {
            rgroupStatusMap.put(rgId, status);
        }
    }
    
    private void extendWithRatoms(RgMolecule markush) {
        List<MolAtom> ratoms = MoleculeUtils.collectRatoms(markush);
        for (MolAtom atom : ratoms) {
            extendWithRatom(markush, atom);
        }
    }
    
    /**
     * An unhit R-atom whose effective neighbours are all hits becomes a hit together with all its
     * bonds, and its R-group is marked PARTIAL_MATCH.
     */
    private void extendWithRatom(RgMolecule markush, MolAtom atom) {
        if (!HitColoringUtils.isHitAtom(atom) && canExtendWithRatom(markush, atom)) {
            atom.setSetSeq(HIT_SET_SEQ);
            for (MolBond bond : atom.getBondArray()) {
                addBondToHit(bond);
            }
            rgroupStatusMap.put(atom.getRgroup(), RgroupHitStatus.PARTIAL_MATCH);
        }
    }
    
    private static boolean canExtendWithRatom(Molecule mol, MolAtom atom) {
        for (MolAtom ligand : getEffectiveLigands(mol, atom)) {
            if (!HitColoringUtils.isHitAtom(ligand)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Requires the graph union to have exactly the stored atom and bond counts, and writes marks
     * by graph-union index.
     */
    void apply(Molecule target) {
        MoleculeGraph unionMol = target.getGraphUnion();
        if (unionMol.getAtomCount() != hitAtoms.length || unionMol.getBondCount() != hitBonds.length) {
            throw new IllegalArgumentException("Incompatible hit coloring.");
        }
        for (int i = 0; i < hitAtoms.length; i++) {
            unionMol.getAtom(i).setSetSeq(hitAtoms[i] ? HIT_SET_SEQ : UNUSED_SET_SEQ);
        }
        for (int j = 0; j < hitBonds.length; j++) {
            unionMol.getBond(j).setSetSeq(hitBonds[j] ? HIT_SET_SEQ : UNUSED_SET_SEQ);
        }
    }
    
    /**
     * Included fragments take consecutive array entries in iteration order, and excluded fragments
     * are cleared. The counts only line up if iterating the claim model yields the same included
     * molecules, in the same order, as getFragmentModel filtered by isIncluded.
     */
    public void apply(GuiFragmentModel.ClaimModel claimModel) {
        if (!checkCompatibility(claimModel)) {
            throw new IllegalArgumentException("Incompatible hit coloring.");
        }
        int atomIndex = 0;
        int bondIndex = 0;
        for (Molecule mol : claimModel.getFragmentModel()) {
            if (claimModel.isIncluded(mol)) {
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    mol.getAtom(i).setSetSeq(hitAtoms[atomIndex++] ? HIT_SET_SEQ : UNUSED_SET_SEQ);
                }
                for (int j = 0; j < mol.getBondCount(); j++) {
                    mol.getBond(j).setSetSeq(hitBonds[bondIndex++] ? HIT_SET_SEQ : UNUSED_SET_SEQ);
                }
            } else {
                HitColoring.clearHitColoring(mol);
            }
        }
    }
    
    private boolean checkCompatibility(GuiFragmentModel.ClaimModel claimModel) {
        int atomCount = 0;
        int bondCount = 0;
        for (Molecule mol : claimModel) {
            atomCount += mol.getAtomCount();
            bondCount += mol.getBondCount();
        }
        return atomCount == hitAtoms.length && bondCount == hitBonds.length;
    }
    
    /**
     * Any R-group without an entry in the map is reported as UNUSED.
     */
    public RgroupHitStatus getRgroupHitStatus(int rgroupId) {
        RgroupHitStatus status = rgroupStatusMap.get(rgroupId);
        return status != null ? status : RgroupHitStatus.UNUSED;
    }
    
    /**
     * Returns a new object and changes neither operand; array lengths that differ throw
     * IllegalArgumentException.
     */
    HitColoring merge(HitColoring other) {
        if (other == EMPTY) {
            return new HitColoring(this);
        }
        HitColoring clone = new HitColoring(this);
        merge(clone.hitAtoms, other.hitAtoms);
        merge(clone.hitBonds, other.hitBonds);
        clone.mergeRgroupStatusMap(other.rgroupStatusMap);
        return clone;
    }
    
    /**
     * Element-wise OR into the first array, so an atom that is a hit in either colouring becomes a
     * hit.
     */
    private static void merge(boolean[] array, boolean[] other) {
        if (array.length != other.length) {
            throw new IllegalArgumentException("Incompatible arrays.");
        }
        for (int i = 0; i < array.length; i++) {
            array[i] |= other[i];
        }
    }
    
    /**
     * Each entry goes through updateRgroupStatus, so PARTIAL_MATCH from either side wins.
     */
    private void mergeRgroupStatusMap(Map<Integer, RgroupHitStatus> other) {
        for (int rgroupId : other.keySet()) {
            updateRgroupStatus(rgroupId, other.get(rgroupId));
        }
    }
}

/*
 * Static helpers for MarkushAnalyzer covering origin-index bookkeeping, fragment insertion, bridge
 * rewriting, query preparation, homology alias rewriting and duplicate-check preparation. Origin
 * indexes start as single numbers from storeOrigAtomIndexes or setOrigAtomIndex. They grow into
 * comma-separated lists as fragments are inserted and bridges are merged, and are parsed back by
 * getOrigAtomIndex and getOrigAtomIndexes. Several helpers change the molecule they are given in
 * place, while insertRGroupFragment, and convertForDuplicateChecking whenever it changes anything,
 * work on clones.
 */
package com.beldetia.markush.search;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.SearchHit;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;

import java.util.Arrays;

class MarkushAnalyzerUtils {
    /**
     * Holds a comma-separated list of integers; the first entry is the atom's own origin index and
     * later entries come from the R atoms it replaced.
     */
    private static final String ORIG_ATOM_INDEX_PROP = "orig_atom_index";
    private static final String HOMOLOGY_HETERO_TEXT_NOTE = "X1-";
    /**
     * Indexed by bond position in markBondsForDuplicateChecking; bonds beyond the table's length
     * get no flag.
     */
    private static final int[] RATOM_DUP_CHECK_BOND_FLAGS = {
            0, 4096, 8192, 12288,
            16384, 20480, 24576 };

    private MarkushAnalyzerUtils() { }


    /**
     * The single aromatization call used for the compound and for every query, so both sides of a
     * search are aromatized the same way.
     */
    static void aromatize(Molecule mol) {
        mol.aromatize(2);
    }


    /**
     * Returns the same instance so it fits a stream map step.
     */
    static Molecule removeExplicitH(Molecule mol) {
        Hydrogenize.convertExplicitHToImplicit(mol);
        return mol;
    }


    static void setOrigAtomIndex(MolAtom atom, int index) {
        atom.putProperty(ORIG_ATOM_INDEX_PROP, String.valueOf(index));
    }


    /**
     * Counts atoms over the graph union, and each atom gets its own position as its index.
     */
    static void storeOrigAtomIndexes(Molecule mol) {
        int count = mol.getGraphUnion().getAtomCount();
        for (int i=0; i<count; i++) {
            setOrigAtomIndex(mol.getAtom(i), i);
        }
    }


    /**
     * Appends the R atom's index list to each fragment atom's own list; fragment atoms must
     * already carry the property. Example: fragment atom "3" replacing R atom "10" becomes "3,10".
     * Homology R atoms add nothing, so their fragments keep only their own indexes.
     */
    static void addRGroupOrigAtomIndexes(MolAtom rAtom, Molecule fragment) {
        if (HomologyConversionUtil.isHomologyRAtom(rAtom)) {
            return;
        }
        String rAtomProp = getOrigAtomIndexProp(rAtom);
        fragment.atoms().forEach(a -> a.putProperty(ORIG_ATOM_INDEX_PROP, getOrigAtomIndexProp(a) + "," + rAtomProp));
    }


    /**
     * Parses the whole property as one number, so it suits only atoms with a single index, such as
     * compound atoms; a comma list would make parseInt fail.
     */
    static int getOrigAtomIndex(MolAtom atom) {
        return Integer.parseInt(getOrigAtomIndexProp(atom));
    }


    /**
     * Example: "12,2" gives {12, 2}.
     */
    static int[] getOrigAtomIndexes(MolAtom atom) {
        String[] tokens = getOrigAtomIndexProp(atom).split(",");
        int[] numbers = new int[tokens.length];
        for (int i=0; i<tokens.length; i++) {
            numbers[i] = Integer.parseInt(tokens[i]);
        }
        return numbers;
    }


    private static String getOrigAtomIndexProp(MolAtom atom) {
        return atom.getProperty(ORIG_ATOM_INDEX_PROP).toString();
    }


    /**
     * Both the molecule and the fragment are cloned, so the same octopus and model fragment can be
     * reused for every alternative. The R atom's indexes are copied onto the fragment before
     * insertion.
     */
    static Molecule insertRGroupFragment(Molecule mol, int rAtomIndex, Molecule fragment) {
        Molecule result = mol.clone();
        Molecule fragmentClone = fragment.clone();
        MolAtom rAtom = result.getAtom(rAtomIndex);
        addRGroupOrigAtomIndexes(rAtom, fragmentClone);
        ExpansionUtil.insertRgroupMember(result, rAtom, fragmentClone, true);
        return result;
    }


    /**
     * Inverts a hit. Every target index k listed in query row i sets result[k] = i; out-of-range
     * entries are ignored, and unhit target atoms stay -1. Example: {{2},{0}} with 3 targets gives
     * {1, -1, 0}.
     */
    static int[] getReverseHitMap(SearchHit hit, int targetAtomCount) {
        int[] result = new int[targetAtomCount];
        Arrays.fill(result, -1);
        int[][] groupHit = hit.getGroupHit();
        for (int i=0; i<groupHit.length; i++) {
            for (int k : groupHit[i]) {
                if (k >= 0 && k < targetAtomCount) {
                    result[k] = i;
                }
            }
        }
        return result;
    }


    /**
     * Checks whether a molecule contains features that have to be enumerated.
     *
     * @param mol   Molecule to examine
     * @return  true if the molecule contains link nodes, generic atoms, query bonds, multi-centers or repeating units
     */
    static boolean isExpandable(Molecule mol) {
        return mol.atoms().stream().anyMatch(a -> a.isLinkNode() || (a.getAtno()==MolAtom.LIST))
            || mol.bonds().stream().anyMatch(MolBond::isQuery)
            || ExpansionUtilHelper.containsMulticenter(mol)
            || ExpansionUtilHelper.containsRepeatingUnit(mol);
    }


    /**
     * Takes the last R atom found for each id and only its first bond and ligand. The merged R
     * atom gets clones of both bonds and the two origin lists joined, e.g. "5" and "9" give "5,9".
     * Its index is read after the old atoms are removed, since removal can shift indexes.
     */
    static int transformRGroupBridge(Molecule mol, int rGroupId1, int rGroupId2, int bridgeRgId) {
        MolAtom rAtom1 = null, rAtom2 = null;
        for (MolAtom atom : MoleculeUtils.collectRatoms(mol)) {
            if (atom.getRgroup()==rGroupId1) {
                rAtom1 = atom;
            }
            else if (atom.getRgroup()==rGroupId2) {
                rAtom2 = atom;
            }
        }
        MolBond bond1 = rAtom1.getBond(0);
        MolBond bond2 = rAtom2.getBond(0);
        MolAtom r1Ligand = rAtom1.getLigand(0);
        MolAtom r2Ligand = rAtom2.getLigand(0);

        MolAtom newRatom = new MolAtom(MolAtom.RGROUP);
        newRatom.setRgroup(bridgeRgId);
        MolBond b1 = bond1.cloneBond(r1Ligand, newRatom);
        MolBond b2 = bond2.cloneBond(r2Ligand, newRatom);
        mol.add(newRatom);
        mol.add(b1);
        mol.add(b2);
        // store origin atom indexes
        newRatom.putProperty(ORIG_ATOM_INDEX_PROP, getOrigAtomIndexProp(rAtom1) + "," + getOrigAtomIndexProp(rAtom2));
        mol.removeAtom(rAtom1);
        mol.removeAtom(rAtom2);

        return mol.indexOf(newRatom);
    }


    /**
     * Runs only when some R atom has two or more bonds. Every SSSR ring that contains an R atom
     * has all of its bonds rewritten, including the closing bond.
     */
    static void convertRAtomRingsToOrAromatic(Molecule query) {
        boolean containsRAtomWithMultipleBonds = query.atoms().stream()
                .anyMatch(a -> a.getAtno()==MolAtom.RGROUP && a.getBondCount() >= 2);
        if (!containsRAtomWithMultipleBonds) {
            return;
        }
        int[][] sssr = query.getSSSR();
        for (int[] ring : sssr) {
            boolean containsRAtom = Arrays.stream(ring)
                    .anyMatch(i -> query.getAtom(i).getAtno()==MolAtom.RGROUP);
            if (containsRAtom) {
                for (int i=0; i<ring.length; i++) {
                    MolAtom atom1 = query.getAtom(ring[i]);
                    // Wraps to the first ring member, so ring [4,7,9] yields bonds 4–7, 7–9 and
                    // 9–4.
                    MolAtom atom2 = query.getAtom(ring[i<ring.length-1 ? i+1 : 0]);
                    setToOrAromatic(atom1.getBondTo(atom2));
                }
            }
        }
    }


    /**
     * Only types 1 and 2 map to distinct values; every other type becomes 0.
     */
    private static void setToOrAromatic(MolBond bond) {
        switch (bond.getType()) {
            case 1:
                bond.setType(6);
                break;
            case 2:
                bond.setType(7);
                break;
            default:
                bond.setType(0);
        }
    }


    /**
     * Rewrites only pseudo atoms, giving each a broader alias plus RINGTYPE and TEXTNOTES
     * properties; preprocessMarkush calls it before the homology conversion.
     */
    static void convertSimpleHomologyGroups(Molecule markush) {
        markush.atoms().stream()
                .filter(a -> a.getAtno()==MolAtom.PSEUDO)
                .forEach(MarkushAnalyzerUtils::convertSimpleHomologyGroup);
    }

    private static void convertSimpleHomologyGroup(MolAtom atom)  {
        // Groups with no case in the switch are left unchanged.
        HomologyGroup hg = HomologyGroup.get(atom.getAliasstr());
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
                addHomologyTextNote(atom, HOMOLOGY_HETERO_TEXT_NOTE);
                break;
            case HETERO_MONO_CYCLYL:
                atom.setAliasstr(HomologyGroup.CYCLYL.getAliasNames().get(0));
                setHomologyRingType(atom, "MON");
                addHomologyTextNote(atom, HOMOLOGY_HETERO_TEXT_NOTE);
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
        }
    }


    private static void setHomologyRingType(MolAtom atom, String ringType) {
        atom.putProperty("RINGTYPE", ringType);
    }


    /**
     * Appends to any existing note with a comma, so existing "A" plus "X1-" becomes "A,X1-".
     */
    private static void addHomologyTextNote(MolAtom atom, String note) {
        Object currentProp = atom.getProperty("TEXTNOTES");
        String newProp = currentProp==null? note : (currentProp.toString() + "," + note);
        atom.putProperty("TEXTNOTES", newProp);
    }


    /**
     * Prepares a molecule for duplicate checking by marking the bonds of multi-center R atoms.
     *
     * @param mol   Molecule to duplication-check
     * @return Molecule suitable for duplication checking (the original molecule or a modified clone if necessary)
     */
    public static Molecule convertForDuplicateChecking(Molecule mol) {
        boolean containsMultiRAtom = mol.atoms().stream()
                .anyMatch(a -> a.getAtno()==MolAtom.RGROUP && a.getBondCount() > 1);
        // Returns the same instance when nothing needs marking; otherwise marks a clone, so the
        // flags never reach the octopus that is searched and expanded.
        if (!containsMultiRAtom) {
            return mol;
        }
        Molecule result = mol.clone();
        result.atoms().stream()
                .filter(a -> a.getAtno()==MolAtom.RGROUP && a.getBondCount() > 1)
                .forEach(MarkushAnalyzerUtils::markBondsForDuplicateChecking);
        return result;
    }


    /**
     * Sets distinct flags on the bonds of a multi-center R atom, so that its neighbours are not treated as
     * equivalent during duplicate checking.
     *
     * @param atom Multi-center atom with at least 2 bonds
     */
    private static void markBondsForDuplicateChecking(MolAtom atom) {
        // Flags are OR-ed, which keeps existing bits; bonds past the table's length stay unmarked.
        int count = Math.min(atom.getBondCount(), RATOM_DUP_CHECK_BOND_FLAGS.length);
        for (int i=0; i<count; i++) {
            MolBond bond = atom.getBond(i);
            bond.setFlags(bond.getFlags() | RATOM_DUP_CHECK_BOND_FLAGS[i]);
        }
    }
}

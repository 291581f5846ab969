/*
 * Marks molecules and atoms as protected under one shared property key and reads that mark back,
 * so standardizer actions can leave protected R-groups alone. Any non-null value under the key
 * counts as protected. unmark clears the mark from every molecule a fragment model iterates over
 * and from all their atoms.
 */
package com.beldetia.markush.standardizer;

import static lombok.AccessLevel.PRIVATE;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;

@NoArgsConstructor(access = PRIVATE) public final class MarkushStandardizerUtils {

    private static final String PROP_PROTECTED = "markush_std_protected";

    public static void markProtected(Molecule mol) {
        mol.setPropertyObject(PROP_PROTECTED, true);
    }

    public static boolean isProtected(Molecule mol) {
        return mol.getPropertyObject(PROP_PROTECTED) != null;
    }

    public static void markProtected(MolAtom atom) {
        atom.putProperty(PROP_PROTECTED, true);
    }

    public static boolean isProtected(MolAtom atom) {
        return atom.getProperty(PROP_PROTECTED) != null;
    }

    public static void unmark(FragmentModel fragModel) {
        for (Molecule mol : fragModel) {
            mol.setPropertyObject(PROP_PROTECTED, null);
            for (MolAtom atom : mol.atoms()) {
                atom.removeProperty(PROP_PROTECTED);
            }
        }
    }
    
    /**
     * Returns the R-group id of each protected R-atom found by FragmentModelUtils.collectRatoms;
     * an id repeats when several protected R-atoms share it.
     */
    static List<Integer> collectProtectedRgroupIds(FragmentModel fragModel) {
        List<Integer> protectedIds = new ArrayList<>();
        for (MolAtom atom : FragmentModelUtils.collectRatoms(fragModel)) {
            if (isProtected(atom)) {
                protectedIds.add(atom.getRgroup());
            }
        }
        return protectedIds;
    }
}

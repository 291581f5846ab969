package com.beldetia.markush.util;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.search.sss.SubstructureSearch;
import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Compares Markush structures and molecules.
 */
public final class MarkushDiffer {

    private MarkushDiffer() {
    }

    /**
     * Tests if the specified molecules are equivalent.
     *
     * @param mol1 a molecule 1
     * @param mol2 a molecule 2
     *
     * @return true if the specified molecules are equivalent
     */
    public static boolean equals(final Molecule mol1, final Molecule mol2) {
        // The plain duplicate check is used only when neither argument is an RgMolecule. If either
        // one is, both are compared as Markush structures.
        if (!(mol1 instanceof RgMolecule) && !(mol2 instanceof RgMolecule)) {
            return SubstructureSearch.areDuplicates(mol1, mol2);
        } else {
            return equals(new BasicFragmentModel(mol1),
                new BasicFragmentModel(mol2));
        }
    }

    /**
     * Tests if the underlying Markush structures are equivalent.
     *
     * @param fragModel1 a fragment model 1
     * @param fragModel2 a fragment model 2
     * @return true if the underlying Markush structures are equivalent
     */
    public static boolean equals(final FragmentModel fragModel1,
        final FragmentModel fragModel2) {
        if (fragModel1.getRgroupCount() != fragModel2.getRgroupCount()) {
            return false;
        }
        final List<Integer> rGroupIds1 = fragModel1.getSortedRgroupIds();
        final List<Integer> rGroupIds2 = fragModel2.getSortedRgroupIds();
        // List equality depends on order, so the same R-group ids in a different order make the
        // models unequal.
        if (!rGroupIds1.equals(rGroupIds2)) {
            return false;
        }
        if (!SubstructureSearch.areDuplicates(fragModel1.getScaffold(),
            fragModel2.getScaffold())) {
            return false;
        }
        // The id lists are equal here, so each id is valid in both models.
        for (int rgId : rGroupIds1) {
            if (!areEquivalentFragmentLists(fragModel1.getFragments(rgId),
                    fragModel2.getFragments(rgId))) {
                    return false;
                }
        }
        if (fragModel1.getBridgeCount() != fragModel2.getBridgeCount()) {
            return false;
        }
        for (final RgroupBridgeId bridgeId : fragModel1.getBridgeIds()) {
            // Objects.equal treats two nulls as equal, so a bridge with no R-group id in either
            // model passes.
            if (!Objects.equal(
                    fragModel1.getRgroupId(bridgeId),
                    fragModel2.getRgroupId(bridgeId))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the specified fragment lists are equivalent.
     *
     * @param list1 the fragment list 1
     * @param list2 the fragment list 2
     * @return true if the specified fragment lists are equivalent
     */
    public static boolean areEquivalentFragmentLists(
            final List<Molecule> list1, final List<Molecule> list2) {
        if (list1.size() != list2.size()) {
            return false;
        }
        // Each matched fragment is removed so it cannot match a second one. For example, [A, A]
        // against [A, B] fails because the second A finds only B.
        final Set<Molecule> set2 = new HashSet<Molecule>(list2);
        for (final Molecule mol1 : list1) {
            Molecule equalMol = null;
            for (final Molecule mol2 : set2) {
                if (SubstructureSearch.areDuplicates(mol1, mol2)) {
                    equalMol = mol2;
                    break;
                }
            }
            if (equalMol == null) {
                return false;
            }
            set2.remove(equalMol);
        }
        return true;
    }
}

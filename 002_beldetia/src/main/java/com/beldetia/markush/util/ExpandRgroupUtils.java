/*
 * Replaces the R-atoms of one R-group with that group's fragments, either in the scaffold or
 * inside the fragments of another R-group. Both paths reject bridges first. Each wraps the target
 * and the fragments to substitute in a temporary RgMolecule and enumerates it fully. The 2D
 * results are cleaned with Fixer2D and written back into the FragmentModel. Finally the expanded
 * R-group is dropped if the usage check no longer reports it.
 */
package com.beldetia.markush.util;

import beldetia.calculations.clean.fixers.Fixer2D;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.FragmentModel;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Common utility functions for expanding Markush fragments.
 */
public class ExpandRgroupUtils {

    /**
     * Expands an R-atom on the target R-group's fragment, or if the target is -1, into the scaffold.
     *
     * @param fragModel model of the Markush.
     * @param rgroupIdToExpand id of the R-group to expand
     * @param targetRgroupId id of the R-group on which the R-atom should be expanded, -1 if scaffold.
     */
    public static void expand(FragmentModel fragModel, final int rgroupIdToExpand, final int targetRgroupId) {
        // SCAFFOLD_ID selects the scaffold; any other value is taken as an R-group id.
        if (targetRgroupId == FragmentModel.SCAFFOLD_ID) {
            expandToScaffold(fragModel, rgroupIdToExpand);
        } else {
            expandToFragment(fragModel, rgroupIdToExpand, targetRgroupId);
        }
    }

    private static void expandToScaffold(FragmentModel fragModel, int rgroupIdToExpand) {
        checkBridge(fragModel, rgroupIdToExpand);
        // Scaffold expansion needs exactly one fragment, because the model holds a single scaffold
        // and only the first enumerated result could be stored.
        if (fragModel.getFragmentCount(rgroupIdToExpand) != 1) {
            throw new IllegalArgumentException("Illegal R-group to be expnaded into the scaffold.");
        }

        List<Molecule> fragments = fragModel.getFragments(rgroupIdToExpand);
        List<Molecule> newScaffolds = partialEnumeration(fragModel.getScaffold(), fragments, rgroupIdToExpand);

        fix2D(newScaffolds);

        // This relies on the single-fragment check above.
        assert newScaffolds.size() == 1;
        fragModel.setScaffold(newScaffolds.get(0));
        // It runs after setScaffold, so the usage check sees the expanded scaffold.
        removeUnusedRgroup(fragModel, rgroupIdToExpand);
    }

    private static void expandToFragment(FragmentModel fragModel, int rgroupIdToExpand, int targetRgroupId) {
        checkBridge(fragModel, rgroupIdToExpand);

        List<Molecule> targetFragments = fragModel.getFragments(targetRgroupId);

        List<Integer> fragmentsToRemove = new ArrayList<>();
        List<Molecule> newFragments = new ArrayList<>();
        // Each target fragment that holds an R-atom of the expanded group is replaced by its
        // enumerated products, and other fragments stay. For example, with target fragments [A, B]
        // where only B has the R-atom, B's products are collected and index 1 is queued for
        // removal.
        for (int i = 0; i < targetFragments.size(); ++i) {
            Molecule target = targetFragments.get(i);
            if (containsRatomWithId(target, rgroupIdToExpand)) {
                List<Molecule> fragmentsToExpand = fragModel.getFragments(rgroupIdToExpand);

                List<Molecule> expanded = partialEnumeration(target, fragmentsToExpand, rgroupIdToExpand);
                // An empty enumeration leaves the target fragment in place instead of deleting it.
                if (expanded.size() > 0) {
                    newFragments.addAll(expanded);
                    fragmentsToRemove.add(i);
                }
            }
        }

        fix2D(newFragments);

        // The indices were collected against the original list, so they are removed before any
        // fragment is added, and appended fragments cannot shift them.
        fragModel.removeFragments(targetRgroupId, Ints.toArray(fragmentsToRemove));
        for (Molecule newFrag : newFragments) {
            fragModel.addFragment(targetRgroupId, newFrag);
        }

        removeUnusedRgroup(fragModel, rgroupIdToExpand);
    }

    /**
     * Only 2D structures are cleaned, and other dimensions stay as enumerated.
     */
    private static void fix2D(List<Molecule> fragments) {
        for (Molecule frag : fragments) {
            if (frag.getDim() == 2) {
                Fixer2D.fixStructure(frag);
            }
        }
    }

    private static void checkBridge(FragmentModel fragModel, int rgroupIdToExpand) {
        if (fragModel.isBridge(rgroupIdToExpand)) {
            throw new IllegalArgumentException("Cannot expand Markush bridge.");
        }
    }


    /**
     * It is called after the model has been rewritten, so the usage check reflects the expanded
     * structures.
     */
    private static void removeUnusedRgroup(FragmentModel fragModel, int rgroupId) {
        Set<Integer> usedRgroups = FragmentModelUtils.collectUsedRgroupIds(fragModel);
        if (!usedRgroups.contains(rgroupId)) {
            fragModel.removeRgroup(rgroupId);
        }
    }

    /**
     * R-atoms are matched by R-group number alone.
     */
    private static boolean containsRatomWithId(Molecule molecule, int rgroupId) {
        for (MolAtom atom : molecule.getAtomArray()) {
            if (atom.getAtno() == MolAtom.RGROUP && atom.getRgroup() == rgroupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The target becomes the root of a fresh RgMolecule, and every fragment is registered under
     * rgroupId. Enumeration then substitutes the fragments at that group's R-atoms, and all
     * results are gathered into a list.
     */
    private static List<Molecule> partialEnumeration(Molecule target, List<Molecule> fragmentsToExpand,
            int rgroupId) {
        List<Molecule> results = new ArrayList<>();

        RgMolecule markush = new RgMolecule();
        markush.setRoot(target);
        for (Molecule frag : fragmentsToExpand) {
            markush.addRgroup(rgroupId, frag);
        }

        MolEnumerator enumerator = new MarkushEnumeratorFactory(8)
                .createEnumerator(markush);
        while (enumerator.hasMoreElements()) {
            results.add(enumerator.nextElement());
        }

        return results;
    }
}

/*
 * Extends the basic fragment model with bookkeeping for composing. Fragments are added per R-group
 * without duplicates, core atom instances are stored by index or by fragment, and R-group usages
 * are collected in a set. A flag records whether the starting scaffold contained R atoms.
 */
package com.beldetia.markush.composer;

import beldetia.struc.Molecule;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.DuplicateChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maintains multiple scaffolds and fragments,
 * organizes them into R-group lists.
 */
final class ComposerFragmentModel extends BasicFragmentModel {
    
    /**
     * Fixed at construction; the no-argument form has no scaffold and always reports false.
     */
    private final boolean predefinedRgroups;
    private final List<Set<CoreAtomInstance>> coreAtomInfo
        = new ArrayList<>();
    private final Map<Molecule, Set<CoreAtomInstance>> fragmentCoreAtomInfo
        = new HashMap<>();
    private final Set<RgroupUsage> rgroupUsageInfo
        = new HashSet<>();
    
    ComposerFragmentModel() {
        predefinedRgroups = false;
    }
    
    ComposerFragmentModel(Molecule mol) {
        super(mol);
        this.predefinedRgroups = MoleculeUtils.containsRatom(getScaffold());
    }

    boolean hasPredefinedRgroups() {
        return predefinedRgroups;
    }

    /**
     * Returns the stored duplicate instead of adding, so callers should keep using the returned
     * molecule as the fragment for this R-group.
     */
    Molecule addUniqueFragment(int rgroupId, Molecule fragment) {
        for (Molecule otherFragment: getFragments(rgroupId)) {
            if (DuplicateChecker.areDuplicates(fragment, otherFragment, false)) {
                return otherFragment;
            }
        }
        addFragment(rgroupId, fragment, false);
        return fragment;
    }

    Set<CoreAtomInstance> getCoreAtomInstances(int index) {
        return coreAtomInfo.get(index);
    }

    void addCoreAtomInstance(int index, CoreAtomInstance instance) {
        // Grows the list with empty sets so any index can be written: writing at 3 into an empty
        // list creates sets 0 to 3.
        while (coreAtomInfo.size() <= index) {
            coreAtomInfo.add(new HashSet<>());
        }
        coreAtomInfo.get(index).add(instance);
    }

    Set<CoreAtomInstance> getCoreAtomInstances(Molecule fragment) {
        // Returns null for a fragment that has never had an instance added.
        return fragmentCoreAtomInfo.get(fragment);
    }

    void addCoreAtomInstance(Molecule fragment, CoreAtomInstance instance) {
        fragmentCoreAtomInfo.computeIfAbsent(
            fragment, k -> new HashSet<>()
        ).add(instance);
    }

    Set<RgroupUsage> getRgroupUsages() {
        return rgroupUsageInfo;
    }

    void addRgroupUsage(RgroupUsage usage) {
        rgroupUsageInfo.add(usage);
    }

}

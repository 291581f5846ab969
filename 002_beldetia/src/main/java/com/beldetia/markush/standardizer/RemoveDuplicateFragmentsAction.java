/*
 * Replaces the fragment list of every R-group with DuplicateFilter's result, and
 * standardizeFragments is passed on to that filter.
 */
package com.beldetia.markush.standardizer;

import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.search.DuplicateFilter;

import java.util.List;

/**
 * Removes duplicated fragments in each R-group.
 */
public final class RemoveDuplicateFragmentsAction implements MarkushStandardizerAction {

    private final boolean standardizeFragments;

    public RemoveDuplicateFragmentsAction() {
        this(true);
    }

    public RemoveDuplicateFragmentsAction(boolean standardizeFragments) {
        this.standardizeFragments = standardizeFragments;
    }

    @Override
    public void run(FragmentModel fragModel) {
        for (int rgroupId : fragModel.getRgroupIds()) {
            // Each R-group is filtered on its own, so equal fragments in different R-groups are
            // both kept.
            List<Molecule> uniqueFrags = DuplicateFilter.filter(fragModel.getFragments(rgroupId), standardizeFragments);
            fragModel.setFragments(rgroupId, uniqueFrags, false);
        }
    }

}

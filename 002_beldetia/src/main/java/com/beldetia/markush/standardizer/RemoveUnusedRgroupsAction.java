package com.beldetia.markush.standardizer;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;

/**
 * Removes R-group fragments from the model that are not referenced by any R-atoms, so without this R-group
 * the Markush structure will remain identical.
 */
public class RemoveUnusedRgroupsAction implements MarkushStandardizerAction {

    @Override
    public void run(FragmentModel fragModel) {
        // Unlike in MergeSymmetricRgroupsAction, no list of candidate ids is passed.
        FragmentModelUtils.removeUnusedRgroups(fragModel);
    }
}

package com.beldetia.markush.checker;

import beldetia.fixers.FixerInfo;
import beldetia.fixers.FixesExternal;

import com.beldetia.markush.model.ClaimHierarchyAdapter;

@FixesExternal(MarkushCheckerErrorType.UNMODIFIED_DEPENDENT_CLAIM)
@FixerInfo(name = "Remove unmodified dependent claims",
        description = "Removes each dependent claim which is equal to its referred claim.",
        actionStringToken = "fixunmodifieddependentclaims")
public class RemoveUnmodifiedDependentClaimsFixer extends AbstractMarkushFixer {

    @Override
    public boolean fix(MarkushCheckerResult result) {
        // Acts only on the claim ids stored in the result, not on a new check of the molecule.
        ClaimHierarchyAdapter.of(result.getMolecule()).removeClaims(result.getClaimIds());
        return true;
    }

}

package com.beldetia.markush.checker;

import beldetia.fixers.FixerInfo;
import beldetia.fixers.FixesExternal;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.ClaimHierarchyAdapter;
import com.beldetia.markush.model.ClaimsFragmentModel;
import com.beldetia.markush.model.InclusionValidator;
import com.beldetia.markush.util.ClaimUtils;

import java.util.stream.IntStream;

/**
 * Removes all fragments which are excluded in all claims.
 */
@FixesExternal(value = MarkushCheckerErrorType.NOWHERE_INCLUDED_FRAGMENT)
@FixerInfo(name = "Remove nowhere included fragments",
        description = "Removes all fragments which are excluded in all claims.",
        actionStringToken = "fixnowhereincludedfragmentchecker")
public class RemoveNowhereIncludedFragmentsFixer extends AbstractMarkushFixer {

    @Override
    public boolean fix(MarkushCheckerResult result) {
        // Only an RgMolecule has R-group members to remove. Any other molecule is left as it is
        // and reported as fixed.
        if (!(result.getMolecule() instanceof RgMolecule)) {
            return true;
        }
        RgMolecule markush = (RgMolecule) result.getMolecule();
        // The model is built once, before any removal, and the erroneous fragments are found again
        // here, not taken from the result's atoms.
        ClaimsFragmentModel fragModel = ClaimHierarchyAdapter.of(markush);
        int rgroupCount = markush.getRgroupCount();
        for (int i = rgroupCount - 1 ; i >= 0 ; i--) {
            int index = i;
            // All indices of a group are collected before its members are removed, so the removal
            // cannot shift the positions being tested.
            int[] indices = IntStream.range(0, markush.getRgroupMemberCount(i))
                    .filter(j -> isErroneous(fragModel, markush.getRgroupMember(index, j)))
                    .toArray();
            markush.removeRgroupMembers(i, indices);
        }
        return true;
    }

    private static boolean isErroneous(ClaimsFragmentModel fragModel, Molecule fragment) {
        return InclusionValidator.isExcludedInAllClaims(fragModel, false, ClaimUtils.getExclusion(fragment));
    }

}

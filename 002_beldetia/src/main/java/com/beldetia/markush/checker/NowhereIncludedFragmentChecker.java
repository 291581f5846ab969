package com.beldetia.markush.checker;

import beldetia.checkers.CheckerInfo;
import beldetia.checkers.CheckerSeverity;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.ClaimHierarchyAdapter;
import com.beldetia.markush.model.ClaimsFragmentModel;
import com.beldetia.markush.model.InclusionValidator;
import com.beldetia.markush.util.ClaimUtils;

import java.util.stream.Collectors;

/**
 * Detects R-group fragments which are excluded in all claims.
 */
@CheckerInfo(
        name = "Nowhere Included Fragment Checker",
        localMenuName = "Nowhere Included Fragment Checker",
        description = "Detects R-group fragments which are excluded in all claims",
        noErrorMessage = "No fragment is excluded in all claims",
        oneErrorMessage = "fragment is excluded in all claims",
        moreErrorMessage = "fragments are excluded in all claims",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "nowhereincludedfragmentchecker",
        helpText = "Checker detects R-group fragments which are excluded in all claims of a Markush structure."
)
public class NowhereIncludedFragmentChecker extends AbstractMarkushChecker {

    public NowhereIncludedFragmentChecker() {
        super(MarkushCheckerErrorType.NOWHERE_INCLUDED_FRAGMENT);
    }

    @Override
    protected MarkushCheckerResult check1(Molecule molecule) {
        ClaimsFragmentModel fragModel = ClaimHierarchyAdapter.of(molecule);
        // Fragments of all R-groups are tested. When none is erroneous, the result is null.
        return createResultFromFragments(molecule, fragModel.fragments().stream()
                .filter(mol -> isErroneous(fragModel, mol))
                .collect(Collectors.toList()));
    }

    private static boolean isErroneous(ClaimsFragmentModel fragModel, Molecule fragment) {
        // The same test as RemoveNowhereIncludedFragmentsFixer.isErroneous. If the two differ, the
        // fixer removes a different set of fragments than the checker reports.
        return InclusionValidator.isExcludedInAllClaims(fragModel, false, ClaimUtils.getExclusion(fragment));
    }

}

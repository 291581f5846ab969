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
 * Detects R-group fragments which are reincluded in a claim after they have
 * been excluded in a referred claim.
 * For example, a fragment is reincluded if it is included in Claim 1, excluded
 * in Claim 2 which depends on Claim 1, and included again in Claim 3 which
 * depends on Claim 2.
 */
@CheckerInfo(
        name = "Reincluded Fragment Checker",
        localMenuName = "Reincluded Fragment Checker",
        description = "Detects R-group fragments which are reincluded in a claim after they have been excluded in a " +
                "referred claim",
        noErrorMessage = "No reincluded fragments",
        oneErrorMessage = "reincluded fragment",
        moreErrorMessage = "reincluded fragments",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "reincludedfragment",
        helpText = "Checker detects R-group fragments which have been reincluded in a claim after they have been " +
                "excluded in a referred claim. For example, a fragment is reincluded if it is included in Claim 1, " +
                "excluded in Claim 2 which depends on Claim 1, and included again in Claim 3 which depends on " +
                "Claim 2. Use the advanced mode of the <i>Change inclusion</i> dialog on the affected claims for " +
                "more details."
)
public class ReincludedFragmentChecker extends AbstractMarkushChecker {

    public ReincludedFragmentChecker() {
        super(MarkushCheckerErrorType.REINCLUDED_FRAGMENT);
    }

    @Override
    protected MarkushCheckerResult check1(Molecule molecule) {
        ClaimsFragmentModel fragModel = ClaimHierarchyAdapter.of(molecule);
        // Each reincluded fragment is counted once, even when it is reincluded in several claims.
        // No claim ids are attached, so a fixer would get none.
        return createResultFromFragments(molecule, fragModel.fragments().stream()
                .filter(mol -> isErroneous(fragModel, mol))
                .collect(Collectors.toList()));
    }

    private static boolean isErroneous(ClaimsFragmentModel fragModel, Molecule fragment) {
        // Decided from the fragment's exclusion and the claim hierarchy alone. For example, a
        // fragment included in claim 1, excluded in claim 2 and included in claim 3 is reported.
        return InclusionValidator.isReincluded(fragModel, false, ClaimUtils.getExclusion(fragment));
    }

}

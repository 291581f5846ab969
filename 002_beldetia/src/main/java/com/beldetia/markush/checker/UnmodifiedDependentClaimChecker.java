package com.beldetia.markush.checker;

import beldetia.checkers.CheckerInfo;
import beldetia.checkers.CheckerSeverity;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.ClaimHierarchyAdapter;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.model.ClaimsFragmentModel;
import com.beldetia.markush.util.ClaimUtils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Detects dependent claims which are equal to their referred claim.
 */
@CheckerInfo(
        name = "Unmodified Dependent Claim Checker",
        localMenuName = "Unmodified Dependent Claim Checker",
        description = "Detects dependent claims which are equal to their referred claim",
        noErrorMessage = "No unmodified dependent claims",
        oneErrorMessage = "unmodified dependent claim",
        moreErrorMessage = "unmodified dependent claims",
        severity = CheckerSeverity.WARNING,
        actionStringToken = "unmodifieddependentclaim",
        helpText = "Checker detects dependent claims which are equal to their referred claim."
)
public class UnmodifiedDependentClaimChecker extends AbstractMarkushChecker {

    public UnmodifiedDependentClaimChecker() {
        super(MarkushCheckerErrorType.UNMODIFIED_DEPENDENT_CLAIM);
    }

    @Override
    protected MarkushCheckerResult check1(Molecule molecule) {
        ClaimsFragmentModel fragModel = ClaimHierarchyAdapter.of(molecule);
        // Root claims are skipped because they have no referred claim to compare with.
        List<ClaimId> claimIds = fragModel.getClaimIdList().stream()
                .filter(claimId -> !fragModel.isRootClaim(claimId))
                .filter(claimId -> claimsEqual(fragModel, claimId, fragModel.getParentClaim(claimId)))
                .collect(Collectors.toList());
        // No atoms or bonds are highlighted: the claims themselves are the errors, one per claim.
        return claimIds.isEmpty() ? null
                : new MarkushCheckerResult(this, null, null, claimIds, molecule, claimIds.size());
    }

    /**
     * Two claims are equal when every fragment is included in both or in neither. A molecule with
     * no fragments makes every dependent claim equal to its parent.
     */
    private static boolean claimsEqual(ClaimsFragmentModel fragModel, ClaimId claim1, ClaimId claim2) {
        return fragModel.fragments().stream().allMatch(mol ->
                ClaimUtils.isIncluded(mol, claim1) == ClaimUtils.isIncluded(mol, claim2)
        );
    }

}

package com.beldetia.markush.checker;

import beldetia.checkers.CheckerInfo;
import beldetia.checkers.CheckerSeverity;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.ClaimHierarchyAdapter;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.model.ClaimsFragmentModel;
import com.beldetia.markush.util.ClaimUtils;
import com.beldetia.markush.util.FragmentMatcher;
import com.beldetia.markush.util.ListUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Detects dependent claims which are more general than their referred claim.
 * A claim is more general than another if it includes a fragment that is not
 * covered in the referred claim.
 */
@CheckerInfo(
        name = "More General Dependent Claim Checker",
        localMenuName = "More General Dependent Claim Checker",
        description = "Detects R-group fragments which are included in a claim and not covered in its referred claim",
        noErrorMessage = "No errors found",
        oneErrorMessage = "fragment which is not covered in referred claim",
        moreErrorMessage = "fragments which are not covered in referred claim",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "moregeneraldependentclaimchecker",
        helpText = "Checker detects cases when a dependent claim is more general than its referred claim. " +
                "This happens if an R-group fragment is included in the dependent claim, and no equal or more general " +
                "fragment is included in the referred claim (in the same R-group)."
)
public class MoreGeneralDependentClaimChecker extends AbstractMarkushChecker {

    public MoreGeneralDependentClaimChecker() {
        super(MarkushCheckerErrorType.MORE_GENERAL_DEPENDENT_CLAIM);
    }

    @Override
    protected MarkushCheckerResult check1(Molecule molecule) {
        ClaimsFragmentModel fragModel = ClaimHierarchyAdapter.of(molecule);
        List<Molecule> erroneousFragments = new ArrayList<>();
        List<ClaimId> erroneousClaims = new ArrayList<>();
        for (int rgroupId : fragModel.getRgroupIds()) {
            for (Molecule fragment : fragModel.getFragments(rgroupId)) {
                // These are the claims in which the fragment is included, meaning all claims
                // except those in its exclusion.
                Set<ClaimId> inclusion = ClaimUtils.getAllClaimsExcept(
                        fragModel, ClaimUtils.getExclusion(fragment), HashSet::new);
                // Only claims where the fragment first appears are kept: it is included there but
                // not in the parent claim. Root claims have no parent to compare with. For
                // example, if the fragment is included in claims 2 and 3, and 3 refers to 2 and 2
                // refers to 1, only claim 2 is tested.
                List<ClaimId> nonRootClaimsWhereTheFragmentIsNew = inclusion.stream()
                        .filter(cl -> !fragModel.isRootClaim(cl))
                        .filter(cl -> !inclusion.contains(fragModel.getParentClaim(cl)))
                        .collect(Collectors.toList());
                for (ClaimId claimId : nonRootClaimsWhereTheFragmentIsNew) {
                    List<Molecule> includedInParent = fragModel.getIncludedFragments(rgroupId, fragModel.getParentClaim(claimId));
                    // It is an error when no fragment of the same R-group that is included in the
                    // parent claim matches this fragment.
                    if (!FragmentMatcher.areMatching(includedInParent, ListUtils.of(fragment))) {
                        // Fragments and claims are added in pairs, so a fragment that is new in
                        // several claims is listed once per claim, and each pair counts as one
                        // error.
                        erroneousFragments.add(fragment);
                        erroneousClaims.add(claimId);
                    }
                }
            }
        }
        return erroneousFragments.isEmpty() ? null : new MarkushCheckerResult(
                this,
                allAtoms(erroneousFragments),
                allBonds(erroneousFragments),
                erroneousClaims,
                molecule,
                erroneousFragments.size()
        );
    }

}

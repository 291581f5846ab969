package com.beldetia.markush.model;

import com.beldetia.markush.util.ClaimUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks, before saving, which claims will include a fragment after including or excluding it in
 * some claims.
 */
public class InclusionValidator {

    private InclusionValidator() {
    }

    /**
     * Returns after-save validation errors when including or excluding the _inclusion fragment in the specified claims
     * (fails in case of re-inclusion or exclusion in all Claims)
     *
     * @param fragModel ClaimsFragmentModel
     * @param _inclusion to include in or exclude from the specified claims
     * @param claimIds to exclude or include
     * @return validation errors
     */
    public static List<String> getErrors(ClaimsFragmentModel fragModel,
                                         boolean _inclusion,
                                         Collection<ClaimId> claimIds) {
        List<ClaimId> inclusionList = getInclusionList(fragModel, _inclusion, claimIds);

        // The all-claims exclusion check takes precedence; re-inclusion errors are only reported
        // when it does not apply.
        return isExcludedInAllClaims(fragModel, inclusionList) ?
                Collections.singletonList("The fragment is excluded in all claims.") :
                getReinclusionErrors(fragModel, inclusionList, false);
    }

    /**
     * @param fragModel ClaimsFragmentModel
     * @param _inclusion to include in or exclude from the specified claims
     * @param claimIds to include in or exclude from
     * @return whether the fragment will be excluded in all claims after saving or not
     */
    public static boolean isExcludedInAllClaims(ClaimsFragmentModel fragModel,
                                                boolean _inclusion,
                                                Collection<ClaimId> claimIds) {
        List<ClaimId> inclusionList = getInclusionList(fragModel, _inclusion, claimIds);

        return isExcludedInAllClaims(fragModel, inclusionList);
    }

    /**
     * @param fragModel ClaimsFragmentModel
     * @param _inclusion to include in or exclude from the specified claims
     * @param claimIds to include in or exclude from
     * @return whether the fragment will be re-included or not
     */
    public static boolean isReincluded(ClaimsFragmentModel fragModel,
                                                 boolean _inclusion,
                                                 Collection<ClaimId> claimIds) {
        List<ClaimId> inclusionList = getInclusionList(fragModel, _inclusion, claimIds);

        // Stops at the first error, because only whether one exists matters here.
        return !getReinclusionErrors(fragModel, inclusionList, true).isEmpty();
    }

    private static List<ClaimId> getInclusionList(ClaimsFragmentModel fragModel,
                                                  boolean _inclusion,
                                                  Collection<ClaimId> claimIds) {
        // The list holds the claims that will include the fragment after saving. On inclusion,
        // these are the given claims that the model knows, in the model's order. On exclusion,
        // they are all other claims.
        if (_inclusion) {
            List<ClaimId> inclusionList = new ArrayList<>(fragModel.getClaimIdList());
            inclusionList.retainAll(claimIds); // intersection of claimIds and originalClaimIds
            return inclusionList;
        }

        return ClaimUtils.getAllClaimsExcept(fragModel, claimIds, ArrayList::new);
    }

    private static boolean isExcludedInAllClaims(ClaimsFragmentModel fragModel, List<ClaimId> inclusionList) {
        // A model without claims is never reported as excluded in all claims, even though its list
        // is empty.
        return fragModel.hasClaims() && inclusionList.isEmpty();
    }

    private static List<String> getReinclusionErrors(ClaimsFragmentModel fragModel,
                                                     List<ClaimId> inclusionList,
                                                     boolean stopAtFirst) {
        List<String> errors = new ArrayList<>();

        Set<ClaimId> inclusionSet = new HashSet<>(inclusionList); // for faster lookup

        // Walks up the parents of each including claim until it reaches the nearest including
        // ancestor. ancestor2 ends as that ancestor's child on the path. If ancestor2 is not the
        // start claim, an excluding claim lies in between.
        for (ClaimId current : inclusionList) {
            ClaimId ancestor2 = current;
            ClaimId ancestor1 = fragModel.getParentClaim(current);
            // Without an including ancestor, ancestor1 ends as null and no error is raised. The
            // walk assumes the parent chain ends.
            while ((ancestor1 != null) && !inclusionSet.contains(ancestor1)) {
                ancestor2 = ancestor1;
                ancestor1 = fragModel.getParentClaim(ancestor1);
            }
            // exclusion ----> re-inclusion
            if ((ancestor1 != null) && (ancestor2 != current)) {
                // For example, claim 1 includes, claim 2 depends on 1 and excludes, and claim 3
                // depends on 2 and includes. This gives the numbers 1, 2 and 3.
                String errorMessage =
                        String.format("The fragment is included in Claim %1$d, " +
                                        "excluded in Claim %2$d (which depends on Claim %1$d) " +
                                        "then included again in Claim %3$d (which depends on Claim %2$d).",
                                fragModel.getClaimNumber(ancestor1),
                                fragModel.getClaimNumber(ancestor2),
                                fragModel.getClaimNumber(current));
                errors.add(errorMessage);

                if (stopAtFirst) {
                    return errors;
                }
            }
        }
        return errors;
    }
}

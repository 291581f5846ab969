package com.beldetia.markush.checker;

import beldetia.checkers.CheckerInfo;
import beldetia.checkers.CheckerSeverity;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.ClaimHierarchyAdapter;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.model.ClaimsFragmentModel;
import com.beldetia.markush.util.ClaimUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Detects R-groups which are used in a claim in which all of their fragments are excluded.
 */
@CheckerInfo(
        name = "Excluded Used R-group Checker",
        localMenuName = "Excluded Used R-group Checker",
        description = "Detects R-groups that are used in a claim in which all of their fragments are excluded",
        noErrorMessage = "No excluded used R-groups found",
        oneErrorMessage = "excluded used R-group found",
        moreErrorMessage = "excluded used R-groups found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "excludedusedrgroup",
        helpText = "Checker detects R-groups which are used in a claim where all of their fragments are excluded."
)
public class ExcludedUsedRgroupChecker extends AbstractMarkushChecker {

    public ExcludedUsedRgroupChecker() {
        super(MarkushCheckerErrorType.EXCLUDED_USED_RGROUP);
    }

    @Override
    protected MarkushCheckerResult check1(Molecule molecule) {
        ClaimsFragmentModel fragModel = ClaimHierarchyAdapter.of(molecule);
        List<ClaimId> claimIds = new ArrayList<>();
        Set<Integer> rgroups = new HashSet<>();
        // A claim is recorded once, however many of its R-groups are excluded. R-groups go into a
        // set, so one that is reported in several claims counts once.
        for (ClaimId claimId : fragModel.getClaimIdList()) {
            List<Integer> excludedUsedRgroups = ClaimUtils.collectUsedRgroupIds(fragModel, claimId).stream()
                    .filter(rgId -> isExcludedRgroup(fragModel, claimId, rgId))
                    .collect(Collectors.toList());
            if (!excludedUsedRgroups.isEmpty()) {
                claimIds.add(claimId);
                rgroups.addAll(excludedUsedRgroups);
            }
        }
        if (claimIds.isEmpty()) {
            return null;
        }
        // Every fragment of each reported R-group is highlighted, because none of them is included
        // in at least one of the reported claims.
        List<Molecule> fragments = rgroups.stream()
                .map(fragModel::getFragments)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // The error count is the number of distinct R-groups, not the number of claims.
        return new MarkushCheckerResult(this, allAtoms(fragments), allBonds(fragments), claimIds, molecule, rgroups.size());
    }

    /**
     * An R-group without fragments is never reported. Without the isEmpty test, noneMatch on an
     * empty list would return true.
     */
    private static boolean isExcludedRgroup(ClaimsFragmentModel fragModel, ClaimId claimId, int rgId) {
        List<Molecule> fragments = fragModel.getFragments(rgId);
        return !fragments.isEmpty() && fragments.stream().noneMatch(mol -> ClaimUtils.isIncluded(mol, claimId));
    }

}

package com.beldetia.markush.checker;

import beldetia.checkers.result.DefaultExternalStructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.ClaimId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class defines the result structure used by all checkers registered for
 * the Markush structure checking functionality. Enhances the checker result
 * object with claim ids.
 */
public class MarkushCheckerResult extends DefaultExternalStructureCheckerResult {

    private final List<ClaimId> claimIds;

    /**
     * atoms and bonds may be null, as UnmodifiedDependentClaimChecker passes them. A null claimIds
     * becomes an empty list.
     */
    public MarkushCheckerResult(AbstractMarkushChecker source,
                                List<MolAtom> atoms,
                                List<MolBond> bonds,
                                List<ClaimId> claimIds,
                                Molecule molecule,
                                int errorCount) {
        super(source,
                atoms,
                bonds,
                molecule,
                getErrorDescription(source.getDescriptor(), errorCount),
                source.getDescriptor().getName(),
                source.getDescriptor().getLocalMenuName(),
                source.getDescriptor().getHelpText(),
                source.getErrorCode(),
                source.getDescriptor().getIcon(),
                errorCount);
        // The list is copied, so later changes to the caller's list don't reach the result, and
        // the returned list cannot be modified.
        this.claimIds = claimIds == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(claimIds));
    }

    public List<ClaimId> getClaimIds() {
        return claimIds;
    }

}

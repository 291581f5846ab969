/*
 * Adds a claim hierarchy to the basic fragment model and carries it in and out of Markush
 * molecules as a string property. Loading through setMarkush or setFragmentModel reads the
 * hierarchy first, then lets the superclass load the structure, then strips claim data from the
 * scaffold and drops fragment exclusions that name claims the hierarchy lacks. Exporting through
 * getMarkush or convertToMarkush writes the hierarchy string onto the result. Fragment setters
 * re-check only the fragments they touched, while claim creation and removal keep fragment
 * exclusions in step with the hierarchy.
 */
package com.beldetia.markush.model;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.util.ClaimUtils;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 *     Standard implementation of {@link ClaimsFragmentModel}.
 * </p>
 */
public class BasicClaimsFragmentModel extends BasicFragmentModel implements ClaimsFragmentModel {

    /**
     * Holds all claim state of this model; getClaimHierarchyAsString returns its toString, and
     * containsClaim on it decides which exclusions survive revalidation.
     */
    protected final StandaloneClaimHierarchy claimHierarchy = new StandaloneClaimHierarchy();

    public BasicClaimsFragmentModel() {
        super();
    }

    public BasicClaimsFragmentModel(Molecule molecule) {
        this(molecule, true);
    }

    public BasicClaimsFragmentModel(Molecule molecule, boolean clone) {
        // The implicit no-argument super constructor runs first, then this field initializer, so
        // the overridden setMarkush can use claimHierarchy here without meeting a null field.
        setMarkush(molecule, clone);
    }

    public BasicClaimsFragmentModel(FragmentModel fragModel) {
        setFragmentModel(fragModel, true);
    }

    @Override
    protected void setFragmentModel(FragmentModel fragModel, boolean clone) {
        // Cleared first, so a source model that is not a ClaimsFragmentModel leaves this model
        // with no claims.
        claimHierarchy.clear();
        if (fragModel instanceof ClaimsFragmentModel) {
            claimHierarchy.set(((ClaimsFragmentModel) fragModel).getClaimHierarchyAsString());
        }
        super.setFragmentModel(fragModel, clone);
        // Claim data belongs on fragments and on the exported markush, not on the scaffold.
        clearClaimPropertiesOfScaffold();
        // Runs last: the fragments must already be loaded and the new hierarchy set, so
        // containsClaim answers for the new claims.
        revalidateExclusionOfAllFragments();
    }

    @Override
    public void setMarkush(Molecule molecule, boolean clone) {
        this.claimHierarchy.clear();
        // A null result means the molecule carries no hierarchy property, and the hierarchy stays
        // empty after the clear above.
        String claimHierarchy = ClaimUtils.getClaimHierarchyProperty(molecule);
        if (claimHierarchy != null) {
            this.claimHierarchy.set(claimHierarchy);
        }
        super.setMarkush(molecule, clone);
        clearClaimPropertiesOfScaffold();
        revalidateExclusionOfAllFragments();
    }

    @Override
    public RgMolecule getMarkush() {
        return storeClaimHierarchy(super.getMarkush());
    }

    @Override
    public RgMolecule convertToMarkush() {
        return storeClaimHierarchy(super.convertToMarkush());
    }

    private RgMolecule storeClaimHierarchy(RgMolecule markush) {
        if (hasClaims()) {
            // An exported markush carries the hierarchy property only when there is at least one
            // claim.
            ClaimUtils.setClaimHierarchyProperty(markush, getClaimHierarchyAsString());
        }
        else {
            ClaimUtils.clearClaimHierarchyProperty(markush);
        }
        return markush;
    }

    @Override
    public void setScaffold(Molecule molecule, boolean clone) {
        super.setScaffold(molecule, clone);
        clearClaimPropertiesOfScaffold();
    }

    @Override
    public void addFragments(int rgroupId, Collection<Molecule> fragments, boolean clone) {
        super.addFragments(rgroupId, fragments, clone);
        // getFragments returns the whole R-group, so fragments that were already stored are
        // checked again too.
        revalidateExclusion(getFragments(rgroupId));
    }

    @Override
    public void setFragment(int rgroupId, int index, Molecule fragment, boolean clone) {
        super.setFragment(rgroupId, index, fragment, clone);
        // Re-reads the stored molecule, which may be a clone, so the check runs on what the model
        // now holds.
        revalidateExclusion(getFragment(rgroupId, index));
    }

    @Override
    public void setFragments(int rgroupId, Collection<Molecule> fragments, boolean clone) {
        super.setFragments(rgroupId, fragments, clone);
        revalidateExclusion(getFragments(rgroupId));
    }

    @Override
    public String getClaimHierarchyAsString() {
        return claimHierarchy.toString();
    }

    @Override
    public final int getClaimCount() {
        return claimHierarchy.getClaimCount();
    }

    @Override
    public final boolean containsClaim(ClaimId claimId) {
        return claimHierarchy.containsClaim(claimId);
    }

    @Override
    public final int getClaimNumber(ClaimId claimId) {
        return claimHierarchy.getClaimNumber(claimId);
    }

    @Override
    public final List<ClaimId> getClaimIdList() {
        return claimHierarchy.getClaimIdList();
    }

    @Override
    public final ClaimId getParentClaim(ClaimId claimId) {
        return claimHierarchy.getParentClaim(claimId);
    }

    @Override
    public final List<ClaimId> getChildClaims(ClaimId claimId) {
        return claimHierarchy.getChildClaims(claimId);
    }

    @Override
    public ClaimId createClaim(ClaimId parent) {
        ClaimId newId = claimHierarchy.createClaim(parent);
        // The new claim starts with the same fragment exclusions as its parent.
        ClaimUtils.copyExclusionOfAllFragments(this, parent, newId);
        return newId;
    }

    @Override
    public ClaimId insertParentClaim(ClaimId claimId) {
        ClaimId newId = claimHierarchy.insertParentClaim(claimId);
        // The inserted parent takes over the exclusions of the claim it now sits above.
        ClaimUtils.copyExclusionOfAllFragments(this, claimId, newId);
        return newId;
    }

    @Override
    public void removeClaims(Collection<ClaimId> claimIds) {
        claimHierarchy.removeClaims(claimIds);
        // Every fragment loses exclusions that name one of the removed claims.
        revalidateExclusionOfAllFragments();
    }

    @Override
    public void renumberClaim(ClaimId claimId, int newNumber) {
        claimHierarchy.renumberClaim(claimId, newNumber);
    }

    @Override
    public final RgMolecule getIncludedMarkush(ClaimId claimId) {
        // Keeps only fragments that ClaimUtils counts as included for the claim, working on
        // clones. R-groups left without fragments go into the empty-group property. The result
        // does not pass through storeClaimHierarchy.
        return getFilteredMarkush(
            mol -> ClaimUtils.isIncluded(mol, claimId),
            true
        );
    }

    private void clearClaimPropertiesOfScaffold() {
        ClaimUtils.clearClaimHierarchyProperty(getScaffold());
        ClaimUtils.clearExclusion(getScaffold());
    }

    private void revalidateExclusionOfAllFragments() {
        // Walks the live key set; revalidation changes only molecule properties, not the map, so
        // the view stays valid during iteration.
        getRgroupIdView().stream()
            .map(this::getFragments)
            .forEach(this::revalidateExclusion);
    }

    private void revalidateExclusion(Collection<Molecule> molecules) {
        if (molecules != null) {
            molecules.forEach(this::revalidateExclusion);
        }
    }

    // Drops exclusions that refer to claims no longer present in the hierarchy.
    private void revalidateExclusion(Molecule molecule) {
        // modifyExclusionSet hands the fragment's exclusion set to the lambda; removeIf keeps only
        // IDs for which containsClaim is true.
        ClaimUtils.modifyExclusionSet(molecule, exclusion -> exclusion.removeIf(id -> !containsClaim(id)));
    }
}

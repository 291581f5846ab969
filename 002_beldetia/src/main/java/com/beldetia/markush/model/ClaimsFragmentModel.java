package com.beldetia.markush.model;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.util.ClaimUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents models containing a chemical structure, its fragments and claims. Implementing
 * classes may define read and write operations for the underlying chemical structure.
 *
 */
public interface ClaimsFragmentModel extends FragmentModel, ClaimHierarchy {

    /**
     * Sets the given simple molecule or Markush structure.
     *
     * @param molecule the new molecule or Markush structure
     */
    @Override
    default void setMarkush(Molecule molecule) {
        // Delegates to FragmentModel's default, which resolves the inheritance from both
        // super-interfaces.
        FragmentModel.super.setMarkush(molecule);
    }

    /**
     * Sets the given simple molecule or Markush structure and clones it if the flag is set to
     * {@code true}. New or changed fragments inherit their inclusion from their parent fragments.
     *
     * @param molecule the new molecule or Markush structure
     */
    @Override
    void setMarkush(Molecule molecule, boolean clone);

    @Override
    RgMolecule getMarkush();

    @Override
    RgMolecule convertToMarkush();

    @Override
    String getClaimHierarchyAsString();

    /**
     * Returns a new Markush structure containing all fragments present in the given claim
     * and all empty R-groups of the original Markush. The exclusion properties of the fragments
     * and the empty R-group property are not copied to the returned Markush structure.
     *
     * @param claimId the filter for fragments in the returned Markush structure
     * @return a new Markush structure containing all fragments present in the given claim
     */
    RgMolecule getIncludedMarkush(ClaimId claimId);

    /**
     * Returns the fragments of the given R-group that are present in the given claim.
     *
     * @param rgroupId the R-group ID
     * @param claimId the filter for fragments in the returned list
     * @return the fragments of the given R-group that are present in the given claim
     */
    default List<Molecule> getIncludedFragments(int rgroupId, ClaimId claimId) {
        // A fragment is kept when its exclusion data does not rule out the given claim. The result
        // is a new list.
        return getFragments(rgroupId).stream()
                .filter(mol -> ClaimUtils.isIncluded(mol, claimId))
                .collect(Collectors.toList());
    }

    /**
     * Returns the claim IDs that contain the fragment with the given index. The fragment
     * is included in all claims except those in its exclusion set.
     *
     * @param rgroupId the ID of the R-group that contains the fragment
     * @param index the index of the fragment
     * @return the claim IDs containing the fragment
     */
    default Collection<ClaimId> getFragmentInclusion(int rgroupId, int index) {
        // Inclusion is every current claim minus the fragment's exclusion set. Excluded IDs that
        // are not claims have no effect. The result is a new unordered set.
        Set<ClaimId> claims = new HashSet<>(getClaimIdList());
        claims.removeAll(ClaimUtils.getExclusion(getFragment(rgroupId, index)));
        return claims;
    }

    /**
     * Sets the claims that contain the fragment with the given index in the Markush
     * structure and filters claims that do not exist.
     *
     * @param rgroupId the ID of the R-group that contains the fragment
     * @param index the index of the fragment to be marked
     * @param claimIds the claims containing the fragment
     */
    default void setFragmentInclusion(int rgroupId, int index, Collection<ClaimId> claimIds) {
        // Exclusion is every current claim not listed in claimIds. Listed IDs that are not claims
        // and duplicates are ignored. An empty claimIds excludes the fragment from every claim.
        // Example: claims {A, B, C} with claimIds {B, X} gives exclusion {A, C}.
        Set<ClaimId> exclusion = new HashSet<>(getClaimIdList());
        claimIds.forEach(exclusion::remove);
        Molecule mol = getFragment(rgroupId, index);
        ClaimUtils.setExclusion(mol, exclusion);
    }
}

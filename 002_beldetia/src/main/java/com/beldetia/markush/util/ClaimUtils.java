package com.beldetia.markush.util;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.model.ClaimsFragmentModel;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Claim exclusion is stored per fragment as a comma-separated list of claim id strings in a
 * molecule property. A missing property reads as an empty list, so the fragment is included in
 * every claim.
 */
public final class ClaimUtils {

    private static final String PROP_CLAIM_HIERARCHY = "claim_hierarchy";
    private static final String PROP_STRUCTURE_EXCLUSION = "excluded_in_claims";

    private ClaimUtils() {
    }

    // ---------- Structure exclusion ----------

    public static boolean isIncluded(Molecule molecule, ClaimId claimId) {
        // Scans the property string in place instead of parsing it into ClaimIds. Example: for
        // "1,2a" and id "2", neither segment "1" nor "2a" is equal to "2", so the fragment is
        // included.
        String property = getExclusionProperty(molecule);
        String id = claimId.toString();

        int from = 0;
        int to = property.indexOf(',');
        while (to != -1) {
            if (regionMatches(property, id, from, to)) {
                return false;
            }
            from = to + 1;
            to = property.indexOf(',', from);
        }
        // The segment after the last comma, or the whole property if it has no comma, is checked
        // here.
        return !regionMatches(property, id, from, property.length());
    }

    /**
     * The length check makes this an exact segment match, not a prefix match, so id "1" does not
     * match segment "12".
     */
    private static boolean regionMatches(String str, String substring, int from, int to) {
        return to - from == substring.length() &&
                str.regionMatches(from, substring, 0, substring.length());
    }


    /**
     * Returns whether the given Markush has exclusion or not
     * @param molecule the Markush
     * @return has exclusion or not
     */
    public static boolean hasExclusion(Molecule molecule) {
        return !getExclusionProperty(molecule).isEmpty();
    }

    public static Collection<ClaimId> getExclusion(Molecule molecule) {
        return ClaimUtils.getExclusion(molecule, ArrayList::new);
    }

    public static <C extends Collection<ClaimId>> C getExclusion(Molecule molecule,
            Supplier<C> collectionSupplier) {
        return collectExclusionFromString(getExclusionProperty(molecule), collectionSupplier.get());
    }

    public static void clearExclusion(Molecule molecule) {
        setExclusion(molecule, Collections.emptySet());
    }

    public static void setExclusion(Molecule molecule, Collection<ClaimId> exclusion) {
        setExclusionProperty(molecule, convertExclusionToString(exclusion));
    }

    private static String getExclusionProperty(Molecule molecule) {
        Object property = molecule.getPropertyObject(PROP_STRUCTURE_EXCLUSION);
        return property == null ? "" : property.toString();
    }

    private static void setExclusionProperty(Molecule molecule, String property) {
        // An empty exclusion is stored as null rather than as an empty string.
        // getExclusionProperty reads null back as empty.
        molecule.setProperty(PROP_STRUCTURE_EXCLUSION, property.isEmpty() ? null : property);
    }

    /**
     * Empty segments are skipped, so "1,,2," yields only 1 and 2. Duplicate ids are kept unless
     * the given collection is a Set.
     */
    static <C extends Collection<ClaimId>> C collectExclusionFromString(String property, C collection) {
        int from = 0;
        int to = property.indexOf(',');
        while (to != -1) {
            if (to != from) {
                collection.add(new ClaimId(property.substring(from, to)));
            }
            from = to + 1;
            to = property.indexOf(',', from);
        }
        if (from < property.length()) {
            collection.add(new ClaimId(property.substring(from)));
        }
        return collection;
    }

    /**
     * The order follows the collection's iteration order. For a HashSet that order is unspecified,
     * so the stored string may reorder after any modification.
     */
    private static String convertExclusionToString(Collection<ClaimId> exclusion) {
        return exclusion.stream()
                .map(ClaimId::toString)
                .collect(Collectors.joining(","));
    }

    /**
     * Include the fragment into the claim and its parents
     *
     * @param fragmentModel The ClaimsFragmentModel which stores the hierarchy
     * @param claimId Claim Id to include
     * @param molecules Fragments which will be included
     * @return Returns true if the exclusion list has been modified
     */
    public static boolean include(
            ClaimsFragmentModel fragmentModel,
            ClaimId claimId,
            Molecule ... molecules) {
        // Including a fragment in a claim must also include it in every ancestor, so the whole
        // ancestry, the claim itself included, is removed from the exclusion.
        List<ClaimId> ancestry = getAncestry(fragmentModel, claimId);
        return modifyMultipleExclusionSets(
                molecules, e -> e.removeAll(ancestry));
    }

    /**
     * Exclude the fragment from the claim and its descendants.
     *
     * @param fragmentModel The ClaimsFragmentModel which stores the hierarchy
     * @param claimId Claim Id to exclude
     * @param molecules Fragments which will be excluded
     * @return Returns true if the exclusion list has been modified
     */
    public static boolean exclude(
            ClaimsFragmentModel fragmentModel,
            ClaimId claimId,
            Molecule ... molecules) {
        // Excluding a fragment from a claim also excludes it from every descendant, so the whole
        // subtree is added.
        List<ClaimId> subtree = getSubtree(fragmentModel, claimId);
        return modifyMultipleExclusionSets(
                molecules, e -> e.addAll(subtree));
    }

    private static boolean modifyMultipleExclusionSets(
            Molecule [] molecules,
            Function<Set<ClaimId>, Boolean> updateFunction) {
        boolean changed = false;
        for (Molecule molecule: molecules) {
            // The non-short-circuit |= makes every molecule get updated, even after an earlier one
            // has reported a change.
            changed |= modifyExclusionSet(molecule, updateFunction);
        }
        return changed;
    }

    /**
     * Modifies the excluded claim set of a fragment by updating with the function updateFunction
     *
     * @param molecule the fragment which stores the exclusion list
     * @param updateFunction function which updates the exclusion list
     * @return Returns true if the exclusion list has been modified
     */
    public static boolean modifyExclusionSet(
            Molecule molecule,
            Function<Set<ClaimId>, Boolean> updateFunction) {
        // Works on a fresh HashSet copy, and the property is rewritten only when the function
        // returns true. A function that changes the set but returns false leaves the molecule
        // untouched.
        Set<ClaimId> newExclusion = getExclusion(molecule, HashSet::new);
        boolean changed = updateFunction.apply(newExclusion);

        if (changed) {
            setExclusion(molecule, newExclusion);
        }
        return changed;
    }

    /**
     * Returns the complimentary set of claim IDs with the respect
     * to all known claim IDs in the given claims fragment model;
     *
     * @param fragModel the claims fragment model which is storing all the claims
     * @param claimIds a subset of all claims
     * @return an ArrayList of the complimentaly set of ClaimIds
     */
    public static List<ClaimId> getAllClaimsExcept(
            ClaimsFragmentModel fragModel,
            Collection<ClaimId> claimIds) {
        return getAllClaimsExcept(fragModel, claimIds, ArrayList<ClaimId>::new);
    }

    /**
     * Returns the complimentary set of claim IDs with the respect
     * to all known claim IDs in the given claims fragment model;
     *
     * @param fragModel the claims fragment model which is storing all the claims
     * @param claimIds a subset of all claims
     * @param collectionSupplier supplier for the result collection
     * @return a {@code Collection<ClaimId>} of the complement set of ClaimIds
     */
    public static <C extends Collection<ClaimId>> C getAllClaimsExcept(
            ClaimsFragmentModel fragModel,
            Collection<ClaimId> claimIds,
            Supplier<C> collectionSupplier) {
        // An argument that is already a Set is reused without copying; otherwise a HashSet gives
        // fast contains. The result keeps the order of getClaimIdList.
        Set<ClaimId> doNotInclude = claimIds instanceof Set
                ? (Set<ClaimId>) claimIds
                : new HashSet<>(claimIds);

        return fragModel.getClaimIdList().stream()
                .filter(id -> !doNotInclude.contains(id))
                .collect(Collectors.toCollection(collectionSupplier));
    }

    /**
     * Returns the claims in which the given fragment is included. Bit {@code i + 1} is set
     * if and only if the i-th claim of the model doesn't appear in the fragment exclusion list.
     *
     * @param fragModel the claims fragment model which is storing all the claims
     * @param molecule the fragment which should be checked
     * @return bit set of the claim numbers in which the fragment is included
     */
    public static BitSet getInclusionByNumbers(ClaimsFragmentModel fragModel,
            Molecule molecule) {
        Set<ClaimId> exclusion = getExclusion(molecule, HashSet::new);
        List<ClaimId> claims = fragModel.getClaimIdList();

        BitSet result = new BitSet();
        // Claims are numbered from 1, so bit 0 is never set. The claim at index 0 maps to bit 1,
        // and index 4 maps to bit 5.
        for (int i = 0; i < claims.size(); ++i) {
            if (!exclusion.contains(claims.get(i))) {
                result.set(i + 1);
            }
        }
        return result;
    }

    /**
     * Returns the ancestors of a claim id - including the id itself.
     *
     * @param fragmentModel the fragment model storing the hierarchy
     * @param claimId the claim id fo which the ancestors are returned
     * @return List of claim id's
     */
    public static List<ClaimId> getAncestry(
            ClaimsFragmentModel fragmentModel,
            ClaimId claimId) {

        List<ClaimId> result = new ArrayList<>();
        // Walks parents until getParentClaim returns null. The result starts with claimId and ends
        // at the root.
        for (ClaimId current = claimId; current != null;
                current = fragmentModel.getParentClaim(current)) {
            result.add(current);
        }
        return result;
    }

    /**
     * Returns the descendants of a claim id - including the id itself.
     *
     * @param fragmentModel the fragment model storing the hierarchy
     * @param claimId the claim id for which the descendants are returned
     * @return List of claim id's
     */
    public static List<ClaimId> getSubtree(
            ClaimsFragmentModel fragmentModel,
            ClaimId claimId) {

        List<ClaimId> result = new ArrayList<>();
        result.add(claimId);
        // Breadth-first walk in which the result list also serves as the queue, so its size grows
        // during the loop. The order is claimId, then its children, then grandchildren.
        for (int i = 0; i < result.size(); ++i) {
            result.addAll(fragmentModel.getChildClaims(result.get(i)));
        }
        return result;
    }

    /**
     * Returns a list of R-group ids whose fragments differ for the two given
     * claims. If all of the fragments of given r-group id are either
     * excluded from both claims, or both not excluded, then it is
     * considered as being identical.
     *
     * @param fragModel the fragment model
     * @param id1 the first claim id
     * @param id2 the second claim id
     * @return diff of r-groups
     */
    public static List<Integer> getRgroupDiff(
            final ClaimsFragmentModel fragModel,
            final ClaimId id1,
            final ClaimId id2) {

        List<Integer> diff = new ArrayList<>();

        for (int rgroupId : fragModel.getSortedRgroupIds()) {
            // An R-group with no fragments counts as identical, because allMatch on an empty
            // stream is true.
            boolean sameExclusion = fragModel.getFragments(rgroupId).stream()
                    .allMatch(fragment -> isIncluded(fragment, id1) == isIncluded(fragment, id2));
            if (!sameExclusion) {
                diff.add(rgroupId);
            }
        }
        return diff;
    }

    /**
     * Modifies the exclusion lists of all fragments in the fragment model so that toClaim
     * is excluded exactly where fromClaim is excluded.
     *
     * @param fragModel the claims fragment model which is storing all the claims
     * @param fromClaim the claim whose exclusion is copied
     * @param toClaim the claim which receives the exclusion
     */
    public static void copyExclusionOfAllFragments(ClaimsFragmentModel fragModel,
            ClaimId fromClaim, ClaimId toClaim) {
        // toClaim is added where fromClaim is excluded and removed elsewhere. The add/remove
        // return values make sure only changed fragments are rewritten.
        fragModel.fragments().forEach(
                mol -> modifyExclusionSet(mol, exclusion ->
                        exclusion.contains(fromClaim)
                                ? exclusion.add(toClaim)
                                : exclusion.remove(toClaim)));
    }


    // ---------- Claim hierarchy ----------

    public static boolean isClaimHierarchyRelatedPropertyKey(String key) {
        return PROP_CLAIM_HIERARCHY.equals(key) || PROP_STRUCTURE_EXCLUSION.equals(key);
    }

    public static String getClaimHierarchyProperty(Molecule molecule) {
        return MPropHandler.convertToString(molecule.properties(), PROP_CLAIM_HIERARCHY);
    }

    public static void setClaimHierarchyProperty(Molecule markush, String claimHierarchy) {
        markush.setProperty(PROP_CLAIM_HIERARCHY, claimHierarchy);
    }

    public static void clearClaimHierarchyProperty(Molecule molecule) {
        setClaimHierarchyProperty(molecule, null);
    }

    // ---------- R-groups ----------

    public static Set<Integer> collectUsedRgroupIds(ClaimsFragmentModel fragModel, ClaimId claimId) {
        return FragmentModelUtils.collectUsedRgroupIdsWithFilter(fragModel, getInclusionFilter(claimId));
    }

    public static Set<Integer> collectReferencedRgroupIds(ClaimsFragmentModel fragModel, int rgroupId, ClaimId claimId) {
        return FragmentModelUtils.collectReferencedRgroupIdsWithFilter(fragModel, rgroupId, getInclusionFilter(claimId));
    }

    private static Predicate<Molecule> getInclusionFilter(ClaimId claimId) {
        // A null claimId is passed on as a null filter. Otherwise only fragments included in that
        // claim pass.
        return claimId == null ? null : mol -> ClaimUtils.isIncluded(mol, claimId);
    }
}

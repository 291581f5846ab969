package com.beldetia.markush.model;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 *     Represents a claim hierarchy, where claims may have parent-child relations.
 * </p>
 *
 * @see ClaimId
 */
public interface ClaimHierarchy {

    /**
     * Returns a string representation of this claim hierarchy.
     * See {@link ClaimStringParser} for more information.
     *
     * @return a string representation of this claim hierarchy or {@code null} if this claim hierarchy is empty.
     */
    String getClaimHierarchyAsString();

    /**
     * <p>
     *     Checks if there are claims present in this hierarchy.
     * </p>
     * <p>
     *     Note that the number of claims can be zero even if the string representation returned
     *     by the {@link #getClaimHierarchyAsString()} method is non-{@code null} e.g. "" or " ".
     * </p>
     *
     * @return {@code true} if this claim hierarchy is non-empty and {@code false} otherwise.
     */
    default boolean hasClaims() {
        // This counts claims and does not check the string form, so a blank hierarchy string still
        // counts as having no claims.
        return getClaimCount() != 0;
    }

    /**
     * <p>
     *     Checks if there are no claims present in this hierarchy.
     * </p>
     * <p>
     *     Note that the number of claims can be zero even if the string representation returned
     *     by the {@link #getClaimHierarchyAsString()} method is non-{@code null} e.g. "" or " ".
     * </p>
     *
     * @return {@code true} if this claim hierarchy is empty and {@code false} otherwise.
     */
    default boolean hasNoClaims() {
        return getClaimCount() == 0;
    }

    /**
     * <p>
     *     Returns the number of claims in this hierarchy whose value should be equal to
     * </p>
     * <ul>
     *     <li>the length of the list returned by {@link #getClaimIdList()}</li>
     *     <li>the size of the {claim-number : claim-ID} hash-map of this hierarchy</li>
     * </ul>
     * @return the number of claims in this hierarchy.
     */
    int getClaimCount();

    /**
     * @param claimId an identifier of the claim whose existence is requested.
     * @return {@code true} if the given {@code claimId} is present in this hierarchy, otherwise {@code false}.
     */
    boolean containsClaim(ClaimId claimId);

    /**
     * @param claimNumber the number of the claim whose existence is requested.
     * @return {@code true} if the given {@code claimNumber} is present in this hierarchy, otherwise {@code false}.
     */
    default boolean containsClaim(int claimNumber) {
        // Claim numbers are 1-based and contiguous. With 3 claims, 1, 2 and 3 are valid, while 0
        // and 4 are not.
        return 0 < claimNumber && claimNumber <= getClaimCount();
    }

    /**
     * <p>
     *     Checks whether the given {@code claimId} is equal to the root claim ID or not.
     * </p>
     *
     * @param claimId ID of the claim that will be checked.
     * @return {@code true} if the given {@code claimId} is equal to the root claim ID, {@code false} otherwise.
     */
    default boolean isRootClaim(ClaimId claimId) {
        // A null claimId throws NullPointerException. For an empty hierarchy the root is null, so
        // this returns false.
        return claimId.equals(getRootClaimId());
    }

    /**
     * <p>
     *     Returns the root claim ID that is the first element of the {@link #getClaimIdList()}.
     * </p>
     *
     * @return the root claim ID, or null if claim hierarchy is empty.
     */
    default ClaimId getRootClaimId() {
        // The root is always claim number 1, the head of the ID list.
        return hasClaims() ? getClaimId(1) : null;
    }

    /**
     * Returns the claim ID of the claim with the given {@code claimNumber}.
     *
     * @param claimNumber a number between 1 and the length of the list returned by {@link #getClaimIdList()}.
     * @return the claim ID of the claim with the given {@code claimNumber}.
     *
     * @throws IndexOutOfBoundsException if the {@code claimNumber} parameter is not within the valid range.
     */
    default ClaimId getClaimId(int claimNumber) {
        // Claim number n is list index n - 1, so claim 1 is index 0. Any number outside 1..count
        // throws IndexOutOfBoundsException from List.get.
        return getClaimIdList().get(claimNumber - 1);
    }

    /**
     * Returns the claim number corresponding to the given {@code claimId}.
     *
     * @param claimId the ID of the claim whose claim number is requested.
     * @return the claim number corresponding to the given {@code claimId}.
     * @throws IllegalArgumentException if the given {@code claimId} is not present in this model.
     */
    int getClaimNumber(ClaimId claimId);

    /**
     * Returns the list of claim IDs stored in this hierarchy.
     *
     * @return the list of claim IDs stored in this hierarchy.
     */
    List<ClaimId> getClaimIdList();

    /**
     * Returns the parent claim of the given {@code claimId}.
     *
     * @param claimId an already existing claim ID whose parent is requested.
     * @return the parent claim of the given {@code claimId}.
     *
     * @throws IllegalArgumentException if the {@code claimId} argument is not present in this hierarchy.
     */
    ClaimId getParentClaim(ClaimId claimId);

    /**
     * Returns the child claims of the given {@code claimId}.
     *
     * @param claimId an already existing claim ID whose child claims are requested.
     * @return the child claims of the given {@code claimId}.
     *
     * @throws IllegalArgumentException if the {@code claimId} argument is not present in this hierarchy.
     */
    List<ClaimId> getChildClaims(ClaimId claimId);

    /**
     * <p>
     *     Returns the minimum valid claim number that the given {@code claimId} can have within the hierarchy.
     * </p>
     * <p>
     *     This is one more than the claim number of the parent, or 1 if the claim has no parent.
     * </p>
     *
     * @param claimId an already existing claim ID to whom the minimum valid claim number is requested.
     * @return the minimum valid claim number that the given {@code claimId} can have within the hierarchy.
     *
     * @throws IllegalArgumentException if the {@code claimId} argument is not present in this hierarchy.
     */
    default int getMinValidClaimNumber(ClaimId claimId) {
        // A claim must come after its parent. For example, if the parent is claim 2, the minimum
        // is 3, and a claim without a parent can be 1.
        ClaimId parent = getParentClaim(claimId);
        return parent == null ? 1 : getClaimNumber(parent) + 1;
    }

    /**
     * <p>
     *     Returns the maximum valid claim number that the given {@code claimId} can have within the hierarchy.
     * </p>
     * <p>
     *     This is one less than the claim number of the first child, or the claim count if the claim has no children.
     * </p>
     *
     * @param claimId an already existing claim ID to whom the maximum valid claim number is requested.
     * @return the maximum valid claim number that the given {@code claimId} can have within the hierarchy.
     *
     * @throws IllegalArgumentException if the {@code claimId} argument is not present in this hierarchy.
     */
    default int getMaxValidClaimNumber(ClaimId claimId) {
        // A claim must come before its first child. If the first child is claim 5, the maximum is
        // 4, and a claim with no children can go up to the claim count. This relies on the first
        // element of getChildClaims being the lowest-numbered child.
        List<ClaimId> children = getChildClaims(claimId);
        return children.isEmpty() ? getClaimCount() : getClaimNumber(children.get(0)) - 1;
    }

    /**
     * <p>
     *     Creates a new parent-less claim with ID {@code <claim-number>} to the end of the
     *     {@link #getClaimIdList()} where {@code <claim-number>} is the claim number of the new claim.
     * </p>
     *
     * @return the claim ID that represents a new parent-less claim with
     *     {@code <claim-number>} where {@code <claim-number>} is the claim number of the new claim.
     * @throws IllegalStateException if there is no claim hierarchy stored in this Markush.
     */
    default ClaimId createRootClaim() {
        // A root claim is a claim created with no parent.
        return createClaim(null);
    }

    /**
     * <p>
     *     Creates a new claim with ID {@code <claim-number>-<parent[<claim-number>]>} to the end of the
     *     {@link #getClaimIdList()} where {@code <claim-number>} is the claim number of the new claim and
     *     {@code parent[<claim-number>]} is the claim number of the parent of the new claim.
     * </p>
     *
     * @param parent the claim ID of the parent of the new claim or {@code null}
     *               if the new claim should be created without a parent.
     * @return the claim ID that represents a new claim with
     *     {@code <claim-number>-<parent[<claim-number>]>} where
     *     {@code <claim-number>} is the claim number of the new claim and
     *     {@code parent[<claim-number>]} is the claim number of the parent of the new claim.
     * @throws IllegalStateException if there is no claim hierarchy stored in this Markush or
     *         the hierarchy is corrupt (e.g. the given {@code parent} claim ID is not present in the hierarchy).
     */
    ClaimId createClaim(ClaimId parent);

    /**
     * <p>
     *     Inserts a new parent claim ID before the given {@code claimId} and changes the parent of the
     *     given {@code claimId} to be the new parent claim ID.
     * </p>
     *
     * @param claimId a valid ID of a claim that already exists in the hierarchy.
     * @return the ID of the new parent claim.
     * @throws IllegalStateException if the claim hierarchy is corrupt
     *         (e.g. the given {@code claimId} is not present in the hierarchy).
     */
    ClaimId insertParentClaim(ClaimId claimId);

    /**
     * Removes the claim referenced by the given {@code claimId}.
     * Claim IDs of all claims having a number greater than the
     * given {@code claimId}'s are automatically updated so that they remain valid.
     *
     * @param claimId Claim id of the claim to be removed.
     */
    default void removeClaim(ClaimId claimId) {
        // Removing a single claim uses the same path as removing several.
        removeClaims(Collections.singletonList(claimId));
    }

    /**
     * <p>
     *     Removes the claims referenced by the given {@code claimIds} element by element.
     *     Claim IDs of the all claims after the removed elements are automatically updated so that they remain valid.
     * </p>
     *
     * @param claimIds the collection of claims that will be removed.
     */
    void removeClaims(Collection<ClaimId> claimIds);

    /**
     * Assigns a new claim number to the given {@code claimId}.
     *
     * <p>
     *     {@code claimNumber} must be in the range
     *     {@link #getMinValidClaimNumber(ClaimId) [min-claim-number, max-claim-number]},
     *     thus putting the child after its parent or the parent before its children is not allowed.
     * </p>
     * <p>
     *     Claim IDs of all directly affected claims (i.e. old parent & child and new parent & child)
     *     are automatically updated so that they remain valid.
     * </p>
     *
     * @param claimId the ID of the claim whose number needs to be set.
     * @param newNumber the new claim number.
     *
     * @throws IllegalArgumentException if renumbering {@code claimId} would put the child after its parent
     *         or the parent before its children.
     */
    void renumberClaim(ClaimId claimId, int newNumber);
}

/*
 * Keeps a numbered claim tree in memory, read from or written as comma-separated
 * "number:id:parentNumber" entries. Two structures share the state: claimList, where index i holds
 * the claim numbered i+1, and idToClaim, which finds a claim by its ID. Each Claim also links to
 * its parent and keeps its children sorted by number. Moves and removals first empty slots to
 * null, then shiftClaims compacts the list and rewrites every number from its position, so the
 * list, the map and the Claim links must change together.
 */
package com.beldetia.markush.model;

import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.RandomAccess;
import java.util.Scanner;
import java.util.stream.Collectors;

/**
 * This implementation of <code>ClaimHierarchy</code> does not interact with Markush structures,
 * but manages a standalone representation of the claim hierarchy.
 */
final class StandaloneClaimHierarchy implements ClaimHierarchy {

    private static final String CANNOT_RENUMBER_TO_TOO_SMALL_NUMBER_MESSAGE =
            "Cannot renumber a claim to a number that is less than or equal to the number of its "
                    + "referred claim.";

    private static final String CANNOT_RENUMBER_TO_TOO_BIG_NUMBER_MESSAGE =
            "Cannot renumber a claim to a number that is greater than the count of claims or the "
                    + "number of any of its dependent claims.";

    private static final String CANNOT_RENUMBER_ROOT_CLAIM_MESSAGE =
            "Root claim cannot be renumbered.";

    /**
     * Sibling lists are re-sorted with this after numbers change, so child order follows claim
     * order.
     */
    private static final Comparator<StandaloneClaimHierarchy.Claim> CLAIM_COMPARATOR = Comparator.comparingInt(c -> c.number);
    private final List<Claim> claimList = new ArrayList<>();
    private final Map<ClaimId, Claim> idToClaim = new HashMap<>();

    StandaloneClaimHierarchy() {
    }

    StandaloneClaimHierarchy(String representation) {
        set(representation);
    }

    /**
     * Numbers must run 1, 2, 3 in order, and a parent number must name a claim already read, since
     * it is looked up in claimList; -1 marks the root. For "1:a:-1,2:b:1", claim b gets claim a as
     * its parent.
     */
    void set(String representation) {
        clear();
        try (Scanner sc = new Scanner(representation)) {
            sc.useDelimiter("[,:]");
            int claimNumber = 1;
            while (sc.hasNext()) {
                final int num = sc.nextInt();
                if (num != claimNumber) {
                    throw new IllegalArgumentException(String.format("Incorrect claim number: "
                            + "%d instead of %d.", num, claimNumber));
                }
                ++claimNumber;
                ClaimId claimId = new ClaimId(sc.next());
                int parentNumber = sc.nextInt();
                Claim parent = parentNumber == -1 ? null : claimList.get(parentNumber - 1);
                addClaim(new Claim(claimId, parent));
            }
        } catch (Exception e) {
            clear();
            throw new IllegalArgumentException(
                    "Malformed claim hierarchy representation: " + representation, e);
        }
    }

    void clear() {
        claimList.clear();
        idToClaim.clear();
    }

    @Override
    public String getClaimHierarchyAsString() {
        return toString();
    }

    @Override
    public int getClaimCount() {
        return claimList.size();
    }

    @Override
    public boolean containsClaim(ClaimId claimId) {
        return idToClaim.containsKey(claimId);
    }

    @Override
    public int getClaimNumber(ClaimId claimId) {
        // An unknown ID makes get return null, so this and the other lookups by ID throw
        // NullPointerException.
        return idToClaim.get(claimId).number;
    }

    @Override
    public List<ClaimId> getClaimIdList() {
        // Returns a live view over claimList, not a copy, so it shows later changes; AbstractList
        // makes it read-only.
        return new ClaimIdView(claimList);
    }

    @Override
    public ClaimId getParentClaim(ClaimId claimId) {
        Claim parent = idToClaim.get(claimId).parent;
        return parent == null ? null : parent.id;
    }

    @Override
    public List<ClaimId> getChildClaims(ClaimId claimId) {
        return idToClaim.get(claimId).getChildrenIds();
    }

    @Override
    public ClaimId createClaim(ClaimId parent) {
        // A root is accepted only in an empty hierarchy; the new claim is appended and so gets the
        // highest number.
        Claim parentClaim;
        if (parent == null) {
            if (getClaimCount() > 0) {
                throw new IllegalArgumentException(
                        "Cannot create a root claim in a non-empty claim hierarchy.");
            }
            parentClaim = null;
        } else {
            parentClaim = idToClaim.get(parent);
            if (parentClaim == null) {
                throw new IllegalArgumentException("Unknown claim ID: " + parent);
            }
        }
        ClaimId newId = ClaimId.createRandom();
        addClaim(new Claim(newId, parentClaim));
        return newId;
    }

    @Override
    public ClaimId insertParentClaim(ClaimId claimId) {
        // The new claim takes the base claim's place. With claims 1, 2 (parent 1), 3, inserting a
        // parent for claim 2 appends the new claim as 4 under claim 1, moves claim 2 under it,
        // then renumbers it to 2, so old claims 2 and 3 become 3 and 4.
        Claim baseClaim = idToClaim.get(claimId);
        if (baseClaim == null) {
            throw new IllegalArgumentException("Unknown claim ID: " + claimId);
        }
        ClaimId newId = ClaimId.createRandom();
        Claim newClaim = new Claim(newId, baseClaim.parent);
        addClaim(newClaim);
        baseClaim.setParent(newClaim);
        uncheckedRenumber(newClaim, baseClaim.number);
        return newId;
    }

    @Override
    public void removeClaims(Collection<ClaimId> claimIds) {
        // Removes each given claim and all its descendants breadth-first; every ID passed must be
        // known.
        Queue<Claim> toRemove = new ArrayDeque<>();
        claimIds.forEach(id -> toRemove.add(idToClaim.get(id)));
        while (!toRemove.isEmpty()) {
            Claim claim = toRemove.poll();
            // A claim can occur multiple times in the toRemove queue.
            if (!idToClaim.containsKey(claim.id)) {
                continue;
            }
            unregisterClaim(claim);
            // The removed claim keeps its own children list, which is what lets its subtree be
            // queued here.
            toRemove.addAll(claim.children);
        }
        // Drops the emptied slots and renumbers the survivors to 1..n.
        shiftClaims(null);
    }

    private void unregisterClaim(Claim claim) {
        // The slot is set to null rather than removed, so other claims still sit at the index
        // matching their number until compaction.
        updateClaimListByNumber(claim.number, null);
        idToClaim.remove(claim.id);
        if (claim.parent != null) {
            claim.parent.children.remove(claim);
        }
    }

    @Override
    public void renumberClaim(ClaimId claimId, int newNumber) {
        Claim claim = idToClaim.get(claimId);
        final int currentNumber = claim.number;
        if (currentNumber == newNumber) {
            return;
        }
        if (claim.parent == null) {
            throw new IllegalArgumentException(CANNOT_RENUMBER_ROOT_CLAIM_MESSAGE);
        }
        if (newNumber < getMinValidClaimNumber(claimId)) {
            throw new IllegalArgumentException(CANNOT_RENUMBER_TO_TOO_SMALL_NUMBER_MESSAGE);
        }
        if (newNumber > getMaxValidClaimNumber(claimId)) {
            throw new IllegalArgumentException(CANNOT_RENUMBER_TO_TOO_BIG_NUMBER_MESSAGE);
        }
        uncheckedRenumber(claim, newNumber);
    }

    /**
     * Moves a claim without bound checks. For A1, B2, C3, D4 with D moved to 2: D's slot is
     * emptied, the list compacts to A, B, C, a null goes in at index 1, B and C become 3 and 4,
     * and D fills the gap. The number field is set only after shifting, because shiftClaims skips
     * the null slot.
     */
    private void uncheckedRenumber(Claim claim, int newNumber) {
        updateClaimListByNumber(claim.number, null);
        shiftClaims(newNumber);
        updateClaimListByNumber(newNumber, claim);
        claim.number = newNumber;
        if (claim.parent != null) {
            claim.parent.children.sort(CLAIM_COMPARATOR);
        }
    }

    /**
     * With a number given, that slot is left null and later claims shift up by one; with null, the
     * list just closes its gaps.
     */
    private void shiftClaims(Integer numberToLeaveEmpty) {
        claimList.removeIf(Objects::isNull);
        if (numberToLeaveEmpty != null) {
            claimList.add(numberToLeaveEmpty - 1, null);
        }
        for (int i = 0; i < claimList.size(); ++i) {
            Claim claim = claimList.get(i);
            if (claim != null) {
                claim.number = i + 1;
            }
        }
    }

    private void updateClaimListByNumber(int number, Claim value) {
        claimList.set(number - 1, value);
    }

    /**
     * The duplicate check comes before any change, so a rejected claim leaves the state intact.
     * Giving it count+1 and appending keeps the parent's children sorted without a re-sort.
     */
    private void addClaim(Claim claim) {
        if (idToClaim.containsKey(claim.id)) {
            throw new IllegalArgumentException("Duplicate claim ID: " + claim.id);
        }
        claim.number = getClaimCount() + 1;
        claimList.add(claim);
        idToClaim.put(claim.id, claim);
        if (claim.parent != null) {
            claim.parent.children.add(claim);
        }
    }

    @Override
    public String toString() {
        return claimList.stream().map(Claim::toString).collect(Collectors.joining(","));
    }

    private static final class Claim {
        private final ClaimId id;
        private Claim parent;
        private final List<Claim> children = new ArrayList<>(0);
        /**
         * Holds -1 until addClaim assigns a position.
         */
        private int number = -1;

        private Claim(ClaimId id, Claim parent) {
            this.id = id;
            this.parent = parent;
        }

        private List<ClaimId> getChildrenIds() {
            return new ClaimIdView(children);
        }

        /**
         * Detaches from the old parent before attaching, so a claim never appears in two children
         * lists.
         */
        void setParent(Claim newClaim) {
            if (this.parent != null) {
                parent.children.remove(this);
            }
            this.parent = newClaim;
            if (parent != null) {
                parent.children.add(this);
                parent.children.sort(CLAIM_COMPARATOR);
            }
        }

        @Override
        public String toString() {
            // Uses the same layout that set parses, with -1 for the root's parent.
            return number + ":" + id + ":" + (parent == null ? -1 : parent.number);
        }
    }

    /**
     * Maps each Claim to its ID on access, so it follows the backing list as it changes.
     */
    private static class ClaimIdView extends AbstractList<ClaimId>
            implements RandomAccess {

        private final List<Claim> claims;

        private ClaimIdView(List<Claim> claims) {
            this.claims = claims;
        }

        @Override
        public ClaimId get(int index) {
            return claims.get(index).id;
        }

        @Override
        public int size() {
            return claims.size();
        }

    }

}

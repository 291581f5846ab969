/*
 * Presents a plain or Markush molecule through one read-only fragment and claim API; the static
 * factory picks one of two nested wrappers from the runtime type. The claim hierarchy lives as a
 * string property on the wrapped molecule: every claim method first reloads it through a small
 * cache, and every claim edit writes it back before it touches fragment exclusion sets. In the
 * Markush wrapper, R-groups with fragments are read from the RgMolecule itself, while empty
 * R-groups, their bridges and their R-logic come from a separate property parsed by a second
 * cache. Each base method that needs an R-group defers to ifContainsNonEmptyRgroup to choose
 * between those two sources. All methods that would change fragments or R-groups throw
 * UnsupportedOperationException.
 */
package com.beldetia.markush.model;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.util.ClaimUtils;
import com.beldetia.markush.util.ListUtils;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Wraps simple and Markush molecules in a common interface providing read-only
 * access to the fragments and R-groups. The fragments and R-groups of the wrapped
 * molecules cannot be changed through this API.
 *
 */
public abstract class ClaimHierarchyAdapter implements ClaimHierarchy, ClaimsFragmentModel {

    /**
     * Bound to the same molecule as the subclass's field, so the claims read here always describe
     * the wrapped structure, including property changes made outside this adapter.
     */
    private final CachedClaimHierarchy claimHierarchy;

    /**
     * Returns a wrapper instance around the input molecule.
     *
     * @param molecule the input molecule
     * @return the wrapper instance
     * @throws NullPointerException if the input argument is {@code null}
     */
    public static ClaimHierarchyAdapter of(Molecule molecule) {
        Objects.requireNonNull(molecule);
        // Any Molecule that is not an RgMolecule is treated as having no R-groups, fragments,
        // bridges or R-logic.
        return (molecule instanceof RgMolecule)
                ? new RgMoleculeWrapper((RgMolecule) molecule)
                : new SimpleMoleculeWrapper(molecule);
    }

    /**
     * Private, so only the two nested wrappers can extend this class and the factory above is the
     * only way to get an instance.
     */
    private ClaimHierarchyAdapter(Molecule molecule) {
        this.claimHierarchy = new CachedClaimHierarchy(molecule);
    }

    // Methods related to fragments and R-groups

    @Override
    public final Collection<Integer> getRgroupIds() {
        // Order follows getRgroupIdStream: R-groups that have fragments come first in Markush
        // index order, then empty ones in hash-set order.
        return getRgroupIdStream().collect(Collectors.toList());
    }

    @Override
    public final List<Integer> getSortedRgroupIds() {
        return getRgroupIdStream().sorted().collect(Collectors.toList());
    }

    @Override
    public final int getFragmentCount(int rgroupId) {
        // Empty R-groups, unknown IDs and every ID of a plain molecule all give 0.
        return ifContainsNonEmptyRgroup(rgroupId, RgMolecule::getRgroupMemberCount, () -> 0);
    }

    @Override
    public final Molecule getFragment(int rgroupId, int index) {
        // Empty R-groups and unknown IDs fail here, while the fragment index is passed to the
        // Markush unchecked.
        return ifContainsNonEmptyRgroup(rgroupId,
                (markush, rgIndex) -> markush.getRgroupMember(rgIndex, index),
                () -> {
                    throw new IllegalArgumentException("The given R-group does not exist in the model.");
                });
    }

    @Override
    public final List<Molecule> getFragments(int rgroupId) {
        // Returns a view backed by the wrapped Markush, not a copy, so later changes to that
        // R-group show through it; AbstractList's add and set throw, which keeps it read-only.
        return ifContainsNonEmptyRgroup(rgroupId,
                RgroupView::new,
                Collections::emptyList);
    }

    abstract Stream<Integer> getRgroupIdStream();

    /**
     * Looks the ID up once and hands thenGet the Markush and the R-group index, not the ID;
     * elseGet covers empty R-groups, unknown IDs and plain molecules alike.
     */
    abstract <T> T ifContainsNonEmptyRgroup(int rgroupId,
                                            BiFunction<RgMolecule, Integer, T> thenGet,
                                            Supplier<T> elseGet);

    // Methods related to claims

    @Override
    public final String getClaimHierarchyAsString() {
        // reload compares the stored property string with the cached one and reparses only when
        // they differ.
        return claimHierarchy.reload().getClaimHierarchyAsString();
    }

    @Override
    public final int getClaimCount() {
        return claimHierarchy.reload().getClaimCount();
    }

    @Override
    public final boolean containsClaim(ClaimId claimId) {
        return claimHierarchy.reload().containsClaim(claimId);
    }

    @Override
    public final int getClaimNumber(ClaimId claimId) {
        return claimHierarchy.reload().getClaimNumber(claimId);
    }

    @Override
    public final List<ClaimId> getClaimIdList() {
        return claimHierarchy.reload().getClaimIdList();
    }

    @Override
    public final ClaimId getParentClaim(ClaimId claimId) {
        return claimHierarchy.reload().getParentClaim(claimId);
    }

    @Override
    public final List<ClaimId> getChildClaims(ClaimId claimId) {
        return claimHierarchy.reload().getChildClaims(claimId);
    }

    @Override
    public final ClaimId createClaim(ClaimId parent) {
        // store writes the edited hierarchy back to the molecule and records that string, so the
        // next reload skips reparsing; without it the new claim would exist only in this cache.
        ClaimId newId = claimHierarchy.reload().createClaim(parent);
        claimHierarchy.store();
        // The new child starts with the same fragment exclusions as its parent, so it initially
        // covers the same fragments.
        ClaimUtils.copyExclusionOfAllFragments(this, parent, newId);
        return newId;
    }

    @Override
    public final ClaimId insertParentClaim(ClaimId claimId) {
        ClaimId newId = claimHierarchy.reload().insertParentClaim(claimId);
        claimHierarchy.store();
        // The inserted parent copies the exclusions of the claim it now sits above.
        ClaimUtils.copyExclusionOfAllFragments(this, claimId, newId);
        return newId;
    }

    @Override
    public final void removeClaims(Collection<ClaimId> claimIds) {
        claimHierarchy.reload().removeClaims(claimIds);
        claimHierarchy.store();
        // Removed claim IDs would otherwise stay in fragment exclusion sets; this pass drops every
        // ID the reloaded hierarchy no longer holds.
        revalidateExclusionOfAllFragments();
    }

    @Override
    public final void renumberClaim(ClaimId claimId, int newNumber) {
        // No fragment update follows, because exclusion sets hold ClaimId values, not claim
        // numbers.
        claimHierarchy.reload().renumberClaim(claimId, newNumber);
        claimHierarchy.store();
    }

    abstract void revalidateExclusionOfAllFragments();

    // Unmodifiable methods

    @Override
    public final void setMarkush(Molecule molecule, boolean clone) {
        // Every structure-changing method from here down throws the same exception.
        throw uoe();
    }

    @Override
    public final RgMolecule convertToMarkush() {
        throw uoe();
    }

    @Override
    public final void setScaffold(Molecule scaffold, boolean clone) {
        throw uoe();
    }

    @Override
    public final void addFragments(int rgroupId, Collection<Molecule> fragments, boolean clone) {
        throw uoe();
    }

    @Override
    public final void setFragment(int rgroupId, int index, Molecule fragment, boolean clone) {
        throw uoe();
    }

    @Override
    public final void setFragments(int rgroupId, Collection<Molecule> fragments, boolean clone) {
        throw uoe();
    }

    @Override
    public final void removeFragments(int rgroupId, int... indices) {
        throw uoe();
    }

    @Override
    public final void removeAllFragments(int rgroupId) {
        throw uoe();
    }

    @Override
    public final void removeRgroup(int rgroupId) {
        throw uoe();
    }

    @Override
    public final int createBridge(RgroupBridgeId bridgeId) {
        throw uoe();
    }

    @Override
    public final void setRlogicCondition(int rgroupId, RlogicCondition condition) {
        throw uoe();
    }

    private static UnsupportedOperationException uoe() {
        // Returned rather than thrown, so each caller writes throw uoe() and needs no return value
        // after it.
        return new UnsupportedOperationException(ClaimHierarchyAdapter.class.getName()
                + " is unmodifiable. The fragments and R-groups of the underlying molecule "
                + "cannot be changed through this API.");
    }

    /**
     * Wraps a {@link RgMolecule RgMolecule}
     */
    private static final class RgMoleculeWrapper extends ClaimHierarchyAdapter {

        private final RgMolecule markush;
        /**
         * Empty R-groups have no entry in the RgMolecule, so they are kept in a molecule property
         * and read back through this cache.
         */
        private final CachedEmptyRgroups emptyRgroups;

        RgMoleculeWrapper(RgMolecule markush) {
            super(markush);
            this.markush = markush;
            this.emptyRgroups = new CachedEmptyRgroups(markush);
        }

        // Methods related to Markush

        @Override
        public RgMolecule getMarkush() {
            // Returns a clone rather than the wrapped instance, unlike getScaffold, which hands
            // out the root itself.
            return markush.clone();
        }

        @Override
        public Molecule getScaffold() {
            return markush.getRoot();
        }

        @Override
        public int getRgroupCount() {
            // Sums both sources and assumes they are disjoint: for example, 3 R-groups in the
            // Markush and 2 in the empty-R-group property give 5.
            return markush.getRgroupCount() + emptyRgroups.reloadIds().size();
        }

        @Override
        public boolean containsRgroup(int rgroupId) {
            // -1 means the ID is not among the Markush's R-groups with fragments, so the empty set
            // is checked next.
            return (markush.findRgroupIndex(rgroupId) != -1)
                    || (emptyRgroups.reloadIds().contains(rgroupId));
        }

        @Override
        public int getBridgeCount() {
            return markush.getRgroupBridgeCount() + emptyRgroups.reloadBridges().size();
        }

        @Override
        public Collection<RgroupBridgeId> getBridgeIds() {
            return Stream.concat(
                    markush.getRgroupBridgeIds().stream(),
                    emptyRgroups.reloadBridges().values().stream())
                    .collect(Collectors.toList());
        }

        @Override
        public RgroupBridgeId getBridgeId(int rgroupId) {
            // Empty R-groups read their bridge from the cached map; an ID in neither source yields
            // null from the map lookup.
            return ifContainsNonEmptyRgroup(rgroupId,
                    RgMolecule::findRgroupBridgeId,
                    () -> emptyRgroups.reloadBridges().get(rgroupId));
        }

        @Override
        public Integer getRgroupId(RgroupBridgeId bridgeId) {
            int id = markush.getRgroupId(bridgeId);
            // The inverse BiMap turns a bridge back into its empty R-group's ID; an unknown bridge
            // yields null.
            return (id != -1) ? Integer.valueOf(id) : emptyRgroups.reloadBridges().inverse().get(bridgeId);
        }

        @Override
        public boolean hasRlogic() {
            // True if any Markush R-group has a non-default condition, or if the property stores
            // any R-logic entry for an empty R-group.
            return IntStream.range(0, markush.getRgroupCount())
                    .anyMatch(i -> RlogicCondition.isNonDefault(markush, i))
                    || !emptyRgroups.reloadRlogic().isEmpty();
        }

        @Override
        public Collection<Integer> getRgroupsWithRlogicCondition() {
            // Filters by Markush index, then maps each surviving index to its R-group ID.
            Stream<Integer> nonEmptyRgroupsWithRlogic =
                    IntStream.range(0, markush.getRgroupCount())
                            .filter(i -> RlogicCondition.isNonDefault(markush, i))
                            .map(markush::getRgroupId).boxed();
            Stream<Integer> emptyRgroupsWithRlogic = emptyRgroups.reloadRlogic().keySet().stream();
            return Stream.concat(nonEmptyRgroupsWithRlogic, emptyRgroupsWithRlogic)
                    .collect(Collectors.toList());
        }

        @Override
        public RlogicCondition getRlogicCondition(int rgroupId) {
            // An empty R-group with no stored entry gets the default condition from
            // RlogicCondition.of().
            return ifContainsNonEmptyRgroup(rgroupId,
                    RlogicCondition::fromRgMolecule,
                    () -> emptyRgroups.reloadRlogic().getOrDefault(rgroupId, RlogicCondition.of()));
        }


        /**
         * Returns a new Markush containing all fragments present in the given claim
         * and all empty R-groups of the original Markush. The returned Markush does
         * not contain the claim hierarchy property, and the property used by
         * {@link EmptyRgroupUtils} is set appropriately.
         *
         * @param claimId the claim to filter fragments
         * @return a new Markush containing all fragments present in the given claim
         */
        @Override
        public RgMolecule getIncludedMarkush(ClaimId claimId) {
            RgMolecule result = new RgMolecule(markush.getRoot().clone());
            // The cloned root may carry the claim hierarchy property, which must not reach the
            // filtered result.
            ClaimUtils.clearClaimHierarchyProperty(result);

            // Starts from the R-groups that are already empty. For example, if R1 has fragments A
            // and B and both exclude the claim, R1 is added to this list and appears in the result
            // only through the property.
            List<Integer> emptyRgroups = new ArrayList<>(this.emptyRgroups.reloadIds());
            int rgCount = markush.getRgroupCount();
            for (int i = 0; i < rgCount; i++) {
                int rgId = markush.getRgroupId(i);
                List<Molecule> includedFragments = getIncludedFragments(rgId, claimId);
                if (includedFragments.isEmpty()) {
                    emptyRgroups.add(rgId);
                } else {
                    // Clones each fragment, so the result shares no fragment objects with the
                    // wrapped Markush, and forEachOrdered keeps their order.
                    includedFragments.stream()
                            .map(Molecule::clone)
                            .forEachOrdered(mol -> result.addRgroup(rgId, mol));
                }
            }

            markush.getRgroupBridgeIds().forEach(bridgeId -> {
                // Indices in the result differ from those in the source, so each bridge is matched
                // by R-group ID, and it is copied only when that R-group received at least one
                // fragment.
                int rgIndex = result.findRgroupIndex(markush.getRgroupId(bridgeId));
                if (rgIndex != -1) {
                    RgMoleculeUtil.addRgroupBridgeReference(result, rgIndex, bridgeId);
                }
            });

            for (int i = 0; i < rgCount; i++) {
                int rgIndex = result.findRgroupIndex(markush.getRgroupId(i));
                if (rgIndex != -1) {
                    // R-logic follows the same ID-based mapping: conditions of R-groups that
                    // became empty are carried by the property instead.
                    RlogicCondition.setToRgMolecule(result, rgIndex,
                            RlogicCondition.fromRgMolecule(markush, i));
                }
            }

            // The two lookups on this wrapper read the Markush for R-groups that just became empty
            // and the cache for R-groups that were already empty.
            String prop = EmptyRgroupUtils.toString(
                    emptyRgroups,
                    this::getBridgeId,
                    this::getRlogicCondition);
            EmptyRgroupUtils.setProperty(result, prop);

            return result;
        }

        @Override
        Stream<Integer> getRgroupIdStream() {
            // The two sources are concatenated without deduplication, Markush R-groups first.
            return Stream.concat(
                    IntStream.range(0, markush.getRgroupCount())
                            .map(markush::getRgroupId).boxed(),
                    emptyRgroups.reloadIds().stream());
        }

        @Override
        <T> T ifContainsNonEmptyRgroup(int rgroupId,
                                       BiFunction<RgMolecule, Integer, T> thenGet,
                                       Supplier<T> elseGet) {
            // findRgroupIndex returns -1 for an ID with no fragments in the Markush.
            int rgIndex = markush.findRgroupIndex(rgroupId);
            return rgIndex != -1
                    ? thenGet.apply(markush, rgIndex)
                    : elseGet.get();
        }

        @Override
        void revalidateExclusionOfAllFragments() {
            // Only R-groups with fragments are visited, since empty R-groups have no fragments
            // whose exclusion sets could be stale.
            IntStream.range(0, markush.getRgroupCount())
                    .mapToObj(index -> new RgroupView(markush, index))
                    .flatMap(Collection::stream)
                    .forEach(this::revalidateExclusion);
        }

        private void revalidateExclusion(Molecule molecule) {
            // containsClaim reloads the hierarchy, so any ID that has just been removed is
            // stripped from this fragment's exclusion set.
            ClaimUtils.modifyExclusionSet(molecule, exclusion -> exclusion.removeIf(id -> !containsClaim(id)));
        }
    }

    /**
     * Wraps a {@link Molecule Molecule}
     */
    private static final class SimpleMoleculeWrapper extends ClaimHierarchyAdapter {

        private final Molecule simpleMolecule;

        SimpleMoleculeWrapper(Molecule simpleMolecule) {
            super(simpleMolecule);
            this.simpleMolecule = simpleMolecule;
        }

        @Override
        public RgMolecule getMarkush() {
            // The Markush view of a plain molecule is its clone as root with no R-groups.
            return new RgMolecule(simpleMolecule.clone());
        }

        @Override
        public Molecule getScaffold() {
            return simpleMolecule;
        }

        @Override
        public int getRgroupCount() {
            return 0;
        }

        @Override
        public boolean containsRgroup(int rgroupId) {
            return false;
        }

        @Override
        public int getBridgeCount() {
            return 0;
        }

        @Override
        public Collection<RgroupBridgeId> getBridgeIds() {
            return ListUtils.of();
        }

        @Override
        public RgroupBridgeId getBridgeId(int rgroupId) {
            return null;
        }

        @Override
        public Integer getRgroupId(RgroupBridgeId bridgeId) {
            return null;
        }

        @Override
        public boolean hasRlogic() {
            return false;
        }

        @Override
        public Collection<Integer> getRgroupsWithRlogicCondition() {
            return ListUtils.of();
        }

        @Override
        public RlogicCondition getRlogicCondition(int rgroupId) {
            return RlogicCondition.of();
        }

        @Override
        public RgMolecule getIncludedMarkush(ClaimId claimId) {
            // A plain molecule has no fragments to filter, so the result is the whole cloned
            // molecule.
            RgMolecule result = new RgMolecule(simpleMolecule.clone());
            ClaimUtils.clearClaimHierarchyProperty(result);
            return result;
        }

        @Override
        Stream<Integer> getRgroupIdStream() {
            return Stream.empty();
        }

        @Override
        <T> T ifContainsNonEmptyRgroup(int rgroupId,
                                       BiFunction<RgMolecule, Integer, T> thenGet,
                                       Supplier<T> elseGet) {
            // A plain molecule has no R-groups, so the fallback is taken for every ID.
            return elseGet.get();
        }

        @Override
        void revalidateExclusionOfAllFragments() {
            // nop
        }
    }

    /**
     * A two-directional cache of empty R-groups for a molecule. Before returning the
     * content of the cache the {@link EmptyRgroupUtils empty Rgroup property}
     * is checked and the cache is reloaded if necessary.
     */
    private static class CachedEmptyRgroups {

        private final Molecule molecule;
        private final Set<Integer> cachedIds = new HashSet<>();
        /**
         * A BiMap lets getBridgeId look up by R-group ID and getRgroupId look up by bridge through
         * inverse().
         */
        private final BiMap<Integer, RgroupBridgeId> cachedBridgeMap = HashBiMap.create();
        private final Map<Integer, RlogicCondition> cachedRlogic = new HashMap<>();

        /**
         * Stays null until a non-null property is seen; if getProperty returns null for a missing
         * property, the equality check passes and the collections simply stay empty.
         */
        private String cachedProperty = null;

        CachedEmptyRgroups(Molecule molecule) {
            this.molecule = molecule;
        }

        /**
         * Each accessor reloads first and returns the live internal collection, whose contents are
         * replaced on the next reload that sees a changed property.
         */
        Set<Integer> reloadIds() {
            reload();
            return cachedIds;
        }

        BiMap<Integer, RgroupBridgeId> reloadBridges() {
            reload();
            return cachedBridgeMap;
        }

        Map<Integer, RlogicCondition> reloadRlogic() {
            reload();
            return cachedRlogic;
        }

        private void reload() {
            String currentProperty = EmptyRgroupUtils.getProperty(molecule);
            // Reparses only when the property string changes; the collections are cleared first
            // because loadFromString adds into them rather than replacing them.
            if (!Objects.equals(cachedProperty, currentProperty)) {
                cachedProperty = currentProperty;
                cachedIds.clear();
                cachedBridgeMap.clear();
                cachedRlogic.clear();
                EmptyRgroupUtils.loadFromString(currentProperty, cachedBridgeMap, cachedRlogic, cachedIds::add);
            }
        }
    }


    /**
     * A cache of the claim hierarchy stored in a molecule property.
     * Before returning the content of the cache, the {@link ClaimUtils claim hierarchy property}
     * is checked and the cache is reloaded if necessary.
     */
    private static class CachedClaimHierarchy {

        private final Molecule molecule;
        /**
         * One instance is reused and refilled by set, so callers that keep the returned hierarchy
         * see it change on the next reparse.
         */
        private final StandaloneClaimHierarchy cachedValue = new StandaloneClaimHierarchy();
        private String cachedProperty = null;

        CachedClaimHierarchy(Molecule molecule) {
            this.molecule = molecule;
        }

        ClaimHierarchy reload() {
            String currentProperty = ClaimUtils.getClaimHierarchyProperty(molecule);
            // String equality decides staleness, so an edit made elsewhere to the property is
            // picked up on the next call.
            if (!Objects.equals(cachedProperty, currentProperty)) {
                cachedProperty = currentProperty;
                cachedValue.set(currentProperty);
            }
            return cachedValue;
        }

        void store() {
            // Records the serialized form as the cached string, so the following reload finds the
            // strings equal and skips reparsing.
            cachedProperty = cachedValue.toString();
            ClaimUtils.setClaimHierarchyProperty(molecule, cachedProperty);
        }
    }

    /**
     * Used for viewing the fragments of an R-group.
     */
    protected static class RgroupView extends AbstractList<Molecule> implements RandomAccess {

        private final RgMolecule markush;
        /**
         * Bound to an R-group index rather than an ID, and size and get read the Markush on every
         * call instead of snapshotting it.
         */
        private final int rgIndex;

        protected RgroupView(RgMolecule markush, int rgIndex) {
            this.markush = markush;
            this.rgIndex = rgIndex;
        }

        @Override
        public int size() {
            // The RandomAccess marker tells list algorithms that indexed get is cheap here.
            return markush.getRgroupMemberCount(rgIndex);
        }

        @Override
        public Molecule get(int index) {
            return markush.getRgroupMember(rgIndex, index);
        }
    }
}

package com.beldetia.markush.model;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import java.util.AbstractList;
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
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Adapts a {@link Molecule} object to the fragment model API in a read-only way.
 * </p>
 * The adapter requires a non-{@code null} molecule. If it is a {@link RgMolecule}, its root
 * structure is used as the scaffold and its R-groups as the R-groups of the model. Otherwise
 * the molecule itself is used as the scaffold.
 * </p>
 * Empty R-groups, together with their bridge IDs and R-logic conditions, are loaded from a
 * property of the wrapped molecule and cached until that property changes.
 * </p>
 * The internal molecule object cannot be changed through this API. Methods that would modify
 * the model throw {@link UnsupportedOperationException}.
 *
 * @see FragmentModel
 *
 */
public class FragmentModelAdapter implements FragmentModel {

    protected final Molecule wrapped;

    private final CachedEmptyRgroups emptyRgroups;

    public FragmentModelAdapter(Molecule wrapped) {
        // A null molecule fails here, at construction.
        this.wrapped = Objects.requireNonNull(wrapped);
        this.emptyRgroups = new CachedEmptyRgroups(wrapped);
    }

    @Override
    public RgMolecule getMarkush() {
        // Both branches clone the wrapped molecule; a plain molecule is placed in a new
        // RgMolecule.
        return ifMarkush(RgMolecule::clone, () -> new RgMolecule(wrapped.clone()));
    }

    @Override
    public Molecule getScaffold() {
        // For a plain molecule, the wrapped object itself is returned, so edits to it change the
        // wrapped molecule.
        return ifMarkush(RgMolecule::getRoot, () -> wrapped);
    }

    @Override
    public int getRgroupCount() {
        // R-groups of the RgMolecule plus the empty R-groups stored in the property; a plain
        // molecule can still report the latter.
        return ifMarkush(RgMolecule::getRgroupCount, () -> 0) + emptyRgroups.reloadIds().size();
    }

    @Override
    public Collection<Integer> getRgroupIds() {
        return getRgroupIdStream().toList();
    }

    @Override
    public List<Integer> getSortedRgroupIds() {
        return getRgroupIdStream().sorted().toList();
    }

    protected final Stream<Integer> getRgroupIdStream() {
        // Markush IDs come first in index order, then the empty-R-group IDs in hash-set order. The
        // two sources are not merged, so an ID present in both appears twice.
        return Stream.concat(
                flatMapMarkush(
                        markush -> IntStream.range(0, markush.getRgroupCount()).mapToObj(markush::getRgroupId)
                ),
                emptyRgroups.reloadIds().stream()
        );
    }

    @Override
    public boolean containsRgroup(int rgroupId) {
        return ifContainsNonEmptyRgroup(
                rgroupId,
                (markush, rgIndex) -> true,
                () -> emptyRgroups.reloadIds().contains(rgroupId)
        );
    }

    @Override
    public int getFragmentCount(int rgroupId) {
        // Zero both for empty R-groups and for IDs not in the model.
        return ifContainsNonEmptyRgroup(rgroupId, RgMolecule::getRgroupMemberCount, () -> 0);
    }

    @Override
    public Molecule getFragment(int rgroupId, int index) {
        // Empty R-groups have no fragments, so they raise the same exception as unknown IDs.
        return ifContainsNonEmptyRgroup(
                rgroupId,
                (markush, rgIndex) -> markush.getRgroupMember(rgIndex, index),
                () -> { throw new IllegalArgumentException("The given R-group does not exist in the model."); }
        );
    }

    @Override
    public List<Molecule> getFragments(int rgroupId) {
        // A live view over the RgMolecule, not a copy. Unknown and empty R-groups give an empty
        // list rather than an exception.
        return ifContainsNonEmptyRgroup(rgroupId, RgroupView::new, Collections::emptyList);
    }

    @Override
    public int getBridgeCount() {
        return ifMarkush(RgMolecule::getRgroupBridgeCount, () -> 0) + emptyRgroups.reloadBridges().size();
    }

    @Override
    public Collection<RgroupBridgeId> getBridgeIds() {
        return Stream.concat(
                flatMapMarkush(markush -> markush.getRgroupBridgeIds().stream()),
                emptyRgroups.reloadBridges().values().stream()
        ).toList();
    }

    @Override
    public RgroupBridgeId getBridgeId(int rgroupId) {
        return ifContainsNonEmptyRgroup(
                rgroupId,
                RgMolecule::findRgroupBridgeId,
                () -> emptyRgroups.reloadBridges().get(rgroupId)
        );
    }

    @Override
    public Integer getRgroupId(RgroupBridgeId bridgeId) {
        // Here -1 means not found, and a plain molecule supplies it directly. Only then is the
        // empty-R-group bridge map searched by value, which gives null if the bridge is absent
        // there too.
        Integer nonEmptyGroup = ifMarkush(markush -> markush.getRgroupId(bridgeId), () -> -1);
        return nonEmptyGroup != -1
                ? nonEmptyGroup
                : FragmentModelUtils.findKeyByValue(emptyRgroups.reloadBridges(), bridgeId);
    }

    @Override
    public boolean hasRlogic() {
        // The property is parsed only when the markush holds no R-logic.
        return getStreamOfNonEmptyRgroupsWithRlogic().findAny().isPresent()
                || !emptyRgroups.reloadRlogic().isEmpty();
    }

    @Override
    public Collection<Integer> getRgroupsWithRlogicCondition() {
        return Stream.concat(
                getStreamOfNonEmptyRgroupsWithRlogic(),
                emptyRgroups.reloadRlogic().keySet().stream()
        ).toList();
    }

    private Stream<Integer> getStreamOfNonEmptyRgroupsWithRlogic() {
        return flatMapMarkush(markush -> IntStream.range(0, markush.getRgroupCount())
                .filter(i -> RlogicCondition.isNonDefault(markush, i))
                .mapToObj(markush::getRgroupId));
    }

    @Override
    public RlogicCondition getRlogicCondition(int rgroupId) {
        // Empty R-groups with no stored condition, and unknown IDs, both get the default
        // RlogicCondition.of().
        return ifContainsNonEmptyRgroup(
                rgroupId,
                RlogicCondition::fromRgMolecule,
                () -> emptyRgroups.reloadRlogic().getOrDefault(rgroupId, RlogicCondition.of())
        );
    }

    /**
     * Applies {@code consumeNonEmptyRg} to the wrapped {@link RgMolecule} and the index of the
     * given R-group if the R-group is found in it; otherwise returns the value of
     * {@code ifNotMarkushElseGet}.
     *
     * @param consumeNonEmptyRg a value getter within the {@link RgMolecule} implementation
     *                          when the R-group provided by the ID is found in it.
     * @param ifNotMarkushElseGet a value getter used for any non-{@link RgMolecule} implementation
     *                            or when the R-group provided by the ID is not found in it.
     * @param <T> the type of the action result.
     */
    protected final <T> T ifContainsNonEmptyRgroup(
            int rgroupId, BiFunction<RgMolecule, Integer, T> consumeNonEmptyRg, Supplier<T> ifNotMarkushElseGet
    ) {
        return ifMarkush(
                markush -> {
                    int rgIndex = markush.findRgroupIndex(rgroupId);
                    // -1 from findRgroupIndex means the ID is not a non-empty R-group of the
                    // markush, so the fallback decides.
                    return rgIndex != -1 ? consumeNonEmptyRg.apply(markush, rgIndex) : ifNotMarkushElseGet.get();
                },
                ifNotMarkushElseGet
        );
    }

    /**
     * Collecting structural elements (lists, streams, etc...) from the {@link RgMolecule}
     * implementation or just switching to an empty stream.
     *
     * @param actor a flatmapping method over the {@link RgMolecule} representation.
     * @param <T> the type of the flat-mapped processing result.
     */
    protected final <T> Stream<T> flatMapMarkush(Function<RgMolecule, Stream<T>> actor) {
        return ifMarkush(actor, Stream::empty);
    }

    /**
     * Applies {@code thenActionValue} to the wrapped molecule if it is an {@link RgMolecule},
     * otherwise returns the value of {@code elseDefaultValue}.
     *
     * @param thenActionValue the mapped value applied over the {@link RgMolecule} wrapper.
     * @param elseDefaultValue default value for any other non-{@link RgMolecule} implementation.
     * @param <T> the type of the action result.
     */
    protected final <T> T ifMarkush(Function<RgMolecule, T> thenActionValue, Supplier<T> elseDefaultValue) {
        return wrapped instanceof RgMolecule rg
                ? thenActionValue.apply(rg)
                : elseDefaultValue.get();
    }

    @Override
    public final void setMarkush(Molecule markush, boolean cloneArgument) {
        // Every mutator is final and throws. The interface's convenience defaults delegate to
        // these overloads, so they throw as well.
        throw uoe();
    }

    @Override
    public final RgMolecule convertToMarkush() {
        throw uoe();
    }

    @Override
    public final void setScaffold(Molecule scaffold, boolean cloneArgument) {
        throw uoe();
    }

    @Override
    public final void addFragments(int rgroupId, Collection<Molecule> fragments, boolean cloneArgument) {
        throw uoe();
    }

    @Override
    public final void setFragment(int rgroupId, int index, Molecule fragment, boolean cloneArgument) {
        throw uoe();
    }

    @Override
    public final void setFragments(int rgroupId, Collection<Molecule> fragments, boolean cloneArgument) {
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
        return new UnsupportedOperationException(FragmentModelAdapter.class.getName() + " is unmodifiable. " +
                "The fragments and R-groups of the underlying molecule cannot be changed through this API.");
    }

    /**
     * Add and set are not overridden, so AbstractList makes the view read-only. RandomAccess fits
     * because get reads by index.
     */
    protected static class RgroupView extends AbstractList<Molecule> implements RandomAccess {

        private final RgMolecule markush;

        private final int rgIndex;

        protected RgroupView(RgMolecule markush, int rgIndex) {
            this.markush = markush;
            this.rgIndex = rgIndex;
        }

        @Override
        public int size() {
            // Read on every call, so the view follows later changes to the markush.
            return markush.getRgroupMemberCount(rgIndex);
        }

        @Override
        public Molecule get(int index) {
            return markush.getRgroupMember(rgIndex, index);
        }
    }

    private static class CachedEmptyRgroups {

        private final Molecule molecule;

        private final Set<Integer> cachedIds = new HashSet<>();

        private final Map<Integer, RgroupBridgeId> cachedBridgeMap = new HashMap<>();

        private final Map<Integer, RlogicCondition> cachedRlogic = new HashMap<>();

        /**
         * If the first getProperty call returns null, Objects.equals matches this initial value,
         * nothing is parsed, and all three caches stay empty.
         */
        private String cachedProperty = null;

        CachedEmptyRgroups(Molecule molecule) {
            this.molecule = molecule;
        }

        /**
         * Returns the cache's own collections. These are cleared and refilled in place when the
         * property changes, so a held reference changes along with them.
         */
        Set<Integer> reloadIds() {
            reload();
            return cachedIds;
        }

        Map<Integer, RgroupBridgeId> reloadBridges() {
            reload();
            return cachedBridgeMap;
        }

        Map<Integer, RlogicCondition> reloadRlogic() {
            reload();
            return cachedRlogic;
        }

        // Re-parses the empty R-group data only when the molecule property has changed
        private void reload() {
            String currentProperty = EmptyRgroupUtils.getProperty(molecule);
            if (!Objects.equals(cachedProperty, currentProperty)) {
                cachedProperty = currentProperty;
                // All three caches are cleared before parsing, so entries from an older property
                // value do not survive.
                cachedIds.clear();
                cachedBridgeMap.clear();
                cachedRlogic.clear();
                EmptyRgroupUtils.loadFromString(currentProperty, cachedBridgeMap, cachedRlogic,
                        cachedIds::add
                );
            }
        }
    }
}

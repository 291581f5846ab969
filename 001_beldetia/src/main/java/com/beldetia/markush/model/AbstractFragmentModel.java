/*
 * Keeps an editable Markush model: a scaffold molecule and, for each R-group ID, a list of
 * fragment molecules, with optional R-group bridge IDs and R-logic conditions kept in two side
 * maps keyed by the same ID. setMarkush and setFragmentModel fill the three maps from an
 * RgMolecule or from another model, and getMarkush builds an RgMolecule from them, writing
 * R-groups that have no fragments into a molecule property through EmptyRgroupUtils.
 * removeFragments, removeAllFragments, setFragments, setBridgeId and setRlogicCondition call
 * revalidateRgroupExistence afterwards. That call keeps the rule that an R-group with no fragments
 * stays in fragmentMap only while it has a bridge or R-logic entry. The clone flag on each input
 * decides whether molecules are copied or detached and taken over as they are.
 */
package com.beldetia.markush.model;

import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;
import beldetia.struc.RgroupBridgeId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Subclasses get the whole model state; only setFragmentModel and the interface methods are left
 * open to override.
 */
public abstract class AbstractFragmentModel implements FragmentModel {

    /**
     * Starts as an empty molecule, so a new model has a scaffold before any setter runs.
     */
    private Molecule scaffold = new Molecule();
    private final Map<Integer, List<Molecule>> fragmentMap = new HashMap<>();
    /**
     * Keyed by the ID of the R-group that acts as the bridge; the value names two other R-groups,
     * read through getRgroupId1 and getRgroupId2.
     */
    private final Map<Integer, RgroupBridgeId> bridgeMap = new HashMap<>();
    /**
     * The setters and setMarkush keep default conditions out of this map; setFragmentModel copies
     * whatever the source model reports.
     */
    private final Map<Integer, RlogicCondition> rlogicMap = new HashMap<>();

    protected AbstractFragmentModel() {
    }

    protected final void setFragmentModel(FragmentModel fragModel, boolean clone) {
        setFragmentModel(fragModel, null, clone);
    }

    /**
     * Replaces all state with that of fragModel. Fragments rejected by fragmentFilter are left
     * out, and a null filter keeps every fragment.
     */
    protected void setFragmentModel(FragmentModel fragModel, Predicate<Molecule> fragmentFilter, boolean clone) {
        this.scaffold = getMol(fragModel.getScaffold(), clone);
        fragmentMap.clear();
        for (int rgId : fragModel.getRgroupIds()) {
            fragmentMap.put(rgId, fragModel.getFragments(rgId).stream()
                    .filter(fragmentFilter != null ? fragmentFilter : mol -> true)
                    .map(mol -> getMol(mol, clone))
                    .collect(Collectors.toCollection(ArrayList::new)));
        }
        bridgeMap.clear();
        for (RgroupBridgeId bridgeId : fragModel.getBridgeIds()) {
            // Re-keys each bridge by the R-group ID that the source model maps it to.
            bridgeMap.put(fragModel.getRgroupId(bridgeId), bridgeId);
        }
        rlogicMap.clear();
        for (int rgId : fragModel.getRgroupsWithRlogicCondition()) {
            rlogicMap.put(rgId, fragModel.getRlogicCondition(rgId));
        }
        // Filtering can leave lists empty, so each R-group is checked again. The keys are copied
        // first because the check may remove entries from fragmentMap during the loop.
        if (fragmentFilter != null) {
            List.copyOf(fragmentMap.keySet())
                    .forEach(this::revalidateRgroupExistence);
        }
    }

    @Override
    public void setMarkush(Molecule molecule, boolean clone) {
        // A plain molecule has no R-groups, so it becomes the scaffold and all R-group data is
        // dropped.
        if (!(molecule instanceof RgMolecule markush)) {
            scaffold = getMol(molecule, clone);
            fragmentMap.clear();
            bridgeMap.clear();
            rlogicMap.clear();
            return;
        }
        scaffold = getMol(markush.getRoot(), clone);
        fragmentMap.clear();
        int rgCount = markush.getRgroupCount();
        // R-groups are read by index i, while the maps are keyed by getRgroupId(i).
        for (int i = 0; i < rgCount; i++) {
            int rgId = markush.getRgroupId(i);
            List<Molecule> molList = new ArrayList<>();
            int memberCount = markush.getRgroupMemberCount(i);
            for (int j = 0; j < memberCount; j++) {
                molList.add(getMol(markush.getRgroupMember(i, j), clone));
            }
            fragmentMap.put(rgId, molList);
        }
        bridgeMap.clear();
        for (RgroupBridgeId bridgeId : markush.getRgroupBridgeIds()) {
            bridgeMap.put(markush.getRgroupId(bridgeId), bridgeId);
        }
        rlogicMap.clear();
        // Only conditions that differ from the default are stored, so an R-group with default
        // logic gets no rlogicMap entry.
        for (int i = 0; i < rgCount; i++) {
            RlogicCondition condition = RlogicCondition.fromRgMolecule(markush, i);
            if (condition.isNonDefault()) {
                rlogicMap.put(markush.getRgroupId(i), condition);
            }
        }
        // Each ID listed in the empty_rgroups property gets a new empty list, replacing any list
        // stored under that ID, plus its bridge and R-logic entries.
        EmptyRgroupUtils.loadFromString(EmptyRgroupUtils.getProperty(markush), bridgeMap, rlogicMap, id -> fragmentMap.put(id, new ArrayList<>()));
    }

    /**
     * @return a clone of this fragment model converted to a Markush structure
     */
    @Override
    public RgMolecule getMarkush() {
        return getMarkush(true);
    }

    /**
     * @return a representation of this fragment model as a Markush structure (not a clone)
     */
    @Override
    public RgMolecule convertToMarkush() {
        return getMarkush(false);
    }

    /**
     * With clone false, the model's own scaffold and fragments are detached and placed into the
     * result, so the model and the returned structure hold the same molecule instances.
     */
    protected RgMolecule getMarkush(boolean clone) {
        RgMolecule markush = new RgMolecule();
        markush.setDim(scaffold.getDim());
        markush.setRoot(getMol(scaffold, clone));
        fragmentMap.forEach((rgroupId, fragments) -> fragments.stream()
                .map(mol -> getMol(mol, clone))
                .forEachOrdered(mol -> markush.addRgroup(rgroupId, mol))
        );
        bridgeMap.forEach((rgroupId, bridgeId) -> {
            // R-groups with no fragments got no addRgroup call above. Their bridge and R-logic
            // data goes into the empty_rgroups property below.
            int rgroupIndex = markush.findRgroupIndex(rgroupId);
            if (rgroupIndex != -1) {
                RgMoleculeUtil.addRgroupBridgeReference(markush, rgroupIndex, bridgeId);
            }
        });
        rlogicMap.forEach((rgroupId, condition) -> {
            int rgroupIndex = markush.findRgroupIndex(rgroupId);
            if (rgroupIndex != -1) {
                RlogicCondition.setToRgMolecule(markush, rgroupIndex, condition);
            }
        });
        // Example: fragmentMap {1=[A], 5=[]} with bridge 5 mapped to 1+2 gives emptyRgroups [5],
        // which is written as "5:1+2".
        List<Integer> emptyRgroups = fragmentMap.entrySet().stream()
                .filter(e -> e.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .toList();
        EmptyRgroupUtils.setProperty(markush, EmptyRgroupUtils.toString(emptyRgroups, bridgeMap::get, rlogicMap::get));
        CleanUtil.arrangeComponents(markush, true, true);
        return markush;
    }

    /**
     * Returns a copy when clone is true. Otherwise it detaches the molecule from its parent and
     * document and returns the same instance, so the model takes over the caller's molecule.
     */
    private static Molecule getMol(Molecule mol, boolean clone) {
        if (clone) {
            return mol.clone();
        } else {
            MoleculeUtil.removeParent(mol);
            MoleculeUtil.removeDocument(mol);
            return mol;
        }
    }

    @Override
    public final Molecule getScaffold() {
        return scaffold;
    }

    @Override
    public void setScaffold(Molecule molecule, boolean clone) {
        scaffold = getMol(molecule, clone);
    }

    @Override
    public final int getRgroupCount() {
        return fragmentMap.size();
    }

    @Override
    public final Collection<Integer> getRgroupIds() {
        // Returns a new list, so callers can iterate it while the model changes.
        return new ArrayList<>(fragmentMap.keySet());
    }

    @Override
    public final List<Integer> getSortedRgroupIds() {
        return fragmentMap.keySet().stream()
                .sorted()
                .toList();
    }

    @Override
    public final boolean containsRgroup(int rgroupId) {
        return fragmentMap.containsKey(rgroupId);
    }

    @Override
    public final int getFragmentCount(int rgroupId) {
        List<Molecule> list = fragmentMap.get(rgroupId);
        // An unknown R-group counts as zero fragments; no exception is thrown.
        return list != null ? list.size() : 0;
    }

    @Override
    public Molecule getFragment(int rgroupId, int index) {
        return requireExistingFragmentList(rgroupId).get(index);
    }

    @Override
    public final List<Molecule> getFragments(int rgroupId) {
        List<Molecule> list = fragmentMap.get(rgroupId);
        // Returns a read-only view of the live list, or an empty list for an unknown R-group.
        return list != null ? Collections.unmodifiableList(list) : List.of();
    }

    @Override
    public void addFragments(int rgroupId, Collection<Molecule> fragments, boolean clone) {
        // An empty input neither checks the ID nor creates an R-group.
        if (fragments.isEmpty()) {
            return;
        }
        requireValidRgroupId(rgroupId);
        // The R-group is created on first use.
        List<Molecule> fragmentList = fragmentMap.computeIfAbsent(rgroupId, k -> new ArrayList<>());
        for (Molecule mol : fragments) {
            fragmentList.add(getMol(mol, clone));
        }
    }

    @Override
    public void setFragment(int rgroupId, int index, Molecule fragment, boolean clone) {
        requireExistingFragmentList(rgroupId).set(index, getMol(fragment, clone));
    }

    @Override
    public void setFragments(int rgroupId, Collection<Molecule> fragments, boolean clone) {
        // An empty input clears an existing list and lets the existence rule decide whether the
        // R-group stays. This path never creates an R-group.
        if (fragments.isEmpty()) {
            List<Molecule> fragmentList = fragmentMap.get(rgroupId);
            if (fragmentList != null && !fragmentList.isEmpty()) {
                fragmentList.clear();
                revalidateRgroupExistence(rgroupId);
            }
            return;
        }
        requireValidRgroupId(rgroupId);
        if (clone) {
            // fragments already owned by this R-group are kept, only new ones are cloned
            List<Molecule> oldFragmentList = fragmentMap.get(rgroupId);
            // Molecules found in the current list are reused without a new clone. Example: old [A,
            // B] and input [B, C] give [B, clone of C].
            Set<Molecule> oldFragmentSet = oldFragmentList != null
                    ? Set.copyOf(oldFragmentList)
                    : Set.of();
            List<Molecule> fragmentList = new ArrayList<>();
            // The new list replaces the old one before it is filled.
            fragmentMap.put(rgroupId, fragmentList);
            for (Molecule mol : fragments) {
                fragmentList.add(getMol(mol, !oldFragmentSet.contains(mol)));
            }
        } else {
            List<Molecule> fragmentList = new ArrayList<>();
            fragmentMap.put(rgroupId, fragmentList);
            for (Molecule mol : fragments) {
                fragmentList.add(getMol(mol, false));
            }
        }
    }

    @Override
    public void removeFragments(int rgroupId, int... indices) {
        if (indices.length == 0) {
            return;
        }
        // Sorting a copy leaves the caller's array unchanged.
        int[] sortedIndices = indices.clone();
        Arrays.sort(sortedIndices);
        List<Molecule> fragmentList = requireExistingFragmentList(rgroupId);
        // Removal runs from the highest index down, so earlier removals do not shift later
        // targets. Example: {3, 1} sorts to {1, 3}; index 3 is removed first, then index 1.
        // remove(int) removes by position.
        for (int i = sortedIndices.length - 1; i >= 0; i--) {
            fragmentList.remove(sortedIndices[i]);
        }
        revalidateRgroupExistence(rgroupId);
    }

    @Override
    public void removeAllFragments(int rgroupId) {
        if (!hasFragments(rgroupId)) {
            return;
        }
        fragmentMap.get(rgroupId).clear();
        revalidateRgroupExistence(rgroupId);
    }

    @Override
    public void removeRgroup(int rgroupId) {
        // The R-group leaves all three maps together, so no existence check is needed.
        fragmentMap.remove(rgroupId);
        bridgeMap.remove(rgroupId);
        rlogicMap.remove(rgroupId);
    }

    @Override
    public final int getBridgeCount() {
        return bridgeMap.size();
    }

    @Override
    public final Collection<RgroupBridgeId> getBridgeIds() {
        return new ArrayList<>(bridgeMap.values());
    }

    @Override
    public final RgroupBridgeId getBridgeId(int rgroupId) {
        return bridgeMap.get(rgroupId);
    }

    @Override
    public final Integer getRgroupId(RgroupBridgeId bridgeId) {
        return FragmentModelUtils.findKeyByValue(bridgeMap, bridgeId);
    }

    @Override
    public int createBridge(RgroupBridgeId bridgeId) {
        // The new R-group starts with no fragments and is kept only by its bridge entry.
        Objects.requireNonNull(bridgeId);
        checkThatBridgeIdCanBeAdded(bridgeId);
        int rgId = FragmentModelUtils.findNextSpecialRgroupId(this);
        fragmentMap.put(rgId, new ArrayList<>());
        bridgeMap.put(rgId, bridgeId);
        return rgId;
    }

    protected void setBridgeId(int rgroupId, RgroupBridgeId bridgeId) {
        // Does nothing when the value is unchanged, so setting the same bridge again does not trip
        // the duplicate checks.
        if (Objects.equals(bridgeId, bridgeMap.get(rgroupId))) {
            return;
        }
        if (bridgeId == null) {
            // Removing a bridge may leave an empty R-group with no reason to exist; the check at
            // the end then drops it.
            bridgeMap.remove(rgroupId);
        } else {
            checkThatBridgeIdCanBeAdded(bridgeId);
            checkThatRgroupCanBecomeBridge(rgroupId);
            if (bridgeId.getRgroupId1() == rgroupId || bridgeId.getRgroupId2() == rgroupId) {
                throw new IllegalArgumentException("An R-group bridge cannot reference itself.");
            }
            bridgeMap.put(rgroupId, bridgeId);
        }
        revalidateRgroupExistence(rgroupId);
    }

    /**
     * A bridge ID may appear only once, and neither R-group it names may itself be a bridge, so
     * bridges never nest.
     */
    private void checkThatBridgeIdCanBeAdded(RgroupBridgeId bridgeId) {
        if (bridgeMap.containsValue(bridgeId)) {
            throw new IllegalArgumentException("The given R-group bridge already exists in this model.");
        }
        if (bridgeMap.containsKey(bridgeId.getRgroupId1()) || bridgeMap.containsKey(bridgeId.getRgroupId2())) {
            throw new IllegalArgumentException("One of the components of the given R-group bridge is already a bridge in this model.");
        }
    }

    /**
     * The R-group needs a valid ID, must not already be a bridge, and must not be named as a
     * component of any existing bridge.
     */
    private void checkThatRgroupCanBecomeBridge(int rgroupId) {
        requireValidRgroupId(rgroupId);
        if (bridgeMap.containsKey(rgroupId)) {
            throw new IllegalArgumentException("The given R-group is already a bridge.");
        }
        for (RgroupBridgeId value : bridgeMap.values()) {
            if (value.getRgroupId1() == rgroupId || value.getRgroupId2() == rgroupId) {
                throw new IllegalArgumentException("The given R-group cannot become a bridge, because it is already referenced in another bridge.");
            }
        }
    }

    @Override
    public final boolean hasRlogic() {
        return !rlogicMap.isEmpty();
    }

    @Override
    public final Collection<Integer> getRgroupsWithRlogicCondition() {
        return new ArrayList<>(rlogicMap.keySet());
    }

    @Override
    public final RlogicCondition getRlogicCondition(int rgroupId) {
        // A missing entry reads as the default condition, never as null.
        return rlogicMap.getOrDefault(rgroupId, RlogicCondition.of());
    }

    @Override
    public void setRlogicCondition(int rgroupId, RlogicCondition condition) {
        // A null or default condition clears the entry. The ID is checked only when a condition is
        // stored.
        if (condition == null || condition.isDefault()) {
            rlogicMap.remove(rgroupId);
        } else {
            rlogicMap.put(requireValidRgroupId(rgroupId), condition);
        }
        revalidateRgroupExistence(rgroupId);
    }

    /**
     * An R-group with fragments is left alone; one without fragments exists exactly while it has a
     * bridge or R-logic entry. Example: ID 4 is absent and gets a condition, so an empty list is
     * added. ID 3 has an empty list and no bridge or R-logic entry, so it is removed.
     */
    private void revalidateRgroupExistence(int rgroupId) {
        List<Molecule> fragmentList = fragmentMap.get(rgroupId);
        if (fragmentList != null && !fragmentList.isEmpty()) {
            return;
        }
        boolean exists = fragmentList != null;
        boolean shouldExist = bridgeMap.containsKey(rgroupId) || rlogicMap.containsKey(rgroupId);
        if (exists != shouldExist) {
            if (shouldExist) {
                fragmentMap.put(rgroupId, new ArrayList<>());
            } else {
                fragmentMap.remove(rgroupId);
            }
        }
    }

    private int requireValidRgroupId(int rgroupId) {
        if (!FragmentModel.isValidRgroupId(rgroupId)) {
            throw new IllegalArgumentException("The given R-group ID " + rgroupId + " is not in the range of valid values: between 0 and 32767.");
        }
        return rgroupId;
    }

    /**
     * Used where an index is given, so an unknown R-group fails with a clear message and not a
     * NullPointerException.
     */
    private List<Molecule> requireExistingFragmentList(int rgroupId) {
        List<Molecule> list = fragmentMap.get(rgroupId);
        if (list == null) {
            throw new IllegalArgumentException("The given R-group does not exist in the model (ID: " + rgroupId + ").");
        }
        return list;
    }
}

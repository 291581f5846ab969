/*
 * Holds a Markush structure in decomposed form: a scaffold, a fragment list for each R-group ID, a
 * two-way map between R-group IDs and R-group bridges, and the non-default R-logic conditions.
 * setMarkush and setFragmentModel fill this state from an RgMolecule or from another model, and
 * getFilteredMarkush builds an RgMolecule back from it, so both directions must follow the same
 * conventions. R-groups without fragments cannot be written as members, so they travel in a string
 * property that EmptyRgroupUtils writes on export and reads back on load. Mutators that can empty
 * a group or remove its bridge or condition call revalidateRgroupExistence.
 */
package com.beldetia.markush.model;

import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.util.FragmentModelUtils;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * <p>
 *     Standard implementation of the {@link FragmentModel} interface.
 * </p>
 * <p>
 *     Whether parameters are cloned before being stored in the instance
 *     can be controlled by the {@code clone} parameter of some methods.
 * </p>
 */
public class BasicFragmentModel implements FragmentModel {

    /**
     * Starts as an empty Molecule rather than null, so a default-constructed model has a scaffold
     * to return and export.
     */
    private Molecule scaffold = new Molecule();
    /**
     * Its keys decide which R-groups exist. An entry with an empty list is an R-group kept alive
     * by a bridge or an R-logic condition.
     */
    private final Map<Integer, List<Molecule>> fragmentMap = new HashMap<>();
    /**
     * Maps an R-group ID to the bridge it stands for. The BiMap lets getRgroupId search by bridge
     * through inverse(), and it allows a bridge to belong to only one R-group.
     */
    private final BiMap<Integer, RgroupBridgeId> bridgeMap = HashBiMap.create();
    /**
     * Holds only non-default conditions; getRlogicCondition supplies RlogicCondition.of() for any
     * other group.
     */
    private final Map<Integer, RlogicCondition> rlogicMap = new HashMap<>();

    /**
     * Creates an empty molecular representation.
     */
    public BasicFragmentModel() {}

    public BasicFragmentModel(Molecule molecule) {
        this(molecule, true);
    }

    public BasicFragmentModel(Molecule molecule, boolean clone) {
        setMarkush(molecule, clone);
    }

    public BasicFragmentModel (FragmentModel fragModel) {
        setFragmentModel(fragModel, true);
    }

    protected void setFragmentModel(FragmentModel fragModel, boolean clone) {
        scaffold = getMol(fragModel.getScaffold(), clone);
        fragmentMap.clear();
        // The source hands over each group as a list, possibly empty, so empty bridged groups are
        // copied directly without the string property.
        for (int rgId : fragModel.getRgroupIds()) {
            fragmentMap.put(
                rgId,
                fragModel.getFragments(rgId).stream().map(mol -> getMol(mol, clone)).collect(Collectors.toList())
            );
        }
        bridgeMap.clear();
        for (RgroupBridgeId bridgeId : fragModel.getBridgeIds()) {
            // Bridges are copied by asking the source which R-group stands for each bridge.
            bridgeMap.put(fragModel.getRgroupId(bridgeId), bridgeId);
        }
        rlogicMap.clear();
        for (int rgId : fragModel.getRgroupsWithRlogicCondition()) {
            rlogicMap.put(rgId, fragModel.getRlogicCondition(rgId));
        }
    }

    @Override
    public void setMarkush(Molecule molecule, boolean clone) {
        // A plain Molecule becomes the whole scaffold, and all R-group state is dropped.
        if (!(molecule instanceof RgMolecule)) {
            scaffold = getMol(molecule, clone);
            fragmentMap.clear();
            bridgeMap.clear();
            rlogicMap.clear();
            return;
        }
        RgMolecule markush = (RgMolecule) molecule;

        scaffold = getMol(markush.getRoot(), clone);
        fragmentMap.clear();
        // The RgMolecule addresses R-groups by index; getRgroupId maps each index to its ID. For
        // example, a markush with R1 holding a and b and R3 holding c gives {1=[a,b], 3=[c]}.
        for (int i = 0, rgCount = markush.getRgroupCount(); i < rgCount; ++i) {
            int rgId = markush.getRgroupId(i);
            List<Molecule> molList = new ArrayList<>();
            for (int j = 0, memberCount = markush.getRgroupMemberCount(i); j < memberCount; ++j) {
                molList.add(getMol(markush.getRgroupMember(i, j), clone));
            }
            fragmentMap.put(rgId, molList);
        }
        bridgeMap.clear();
        for (RgroupBridgeId bridgeId : markush.getRgroupBridgeIds()) {
            bridgeMap.put(markush.getRgroupId(bridgeId), bridgeId);
        }
        rlogicMap.clear();
        for (int i = 0, rgCount = markush.getRgroupCount(); i < rgCount; ++i) {
            RlogicCondition condition = RlogicCondition.fromRgMolecule(markush, i);
            // Stores only non-default conditions, which keeps hasRlogic and getRlogicCondition
            // consistent with the field rule.
            if (condition.isNonDefault()) {
                rlogicMap.put(markush.getRgroupId(i), condition);
            }
        }
        // Restore the R-groups without fragments that were saved in a property.
        EmptyRgroupUtils.loadFromString(
            EmptyRgroupUtils.getProperty(markush),
            bridgeMap,
            rlogicMap,
            id -> fragmentMap.put(id, new ArrayList<>())
        );
    }

    @Override
    public RgMolecule getMarkush() {
        // Cloning every molecule lets the caller change the result without touching this model.
        return getFilteredMarkush(mol -> true, true);
    }

    @Override
    public RgMolecule convertToMarkush() {
        // Without cloning, the returned markush holds this model's own molecule objects, so later
        // changes to either are shared.
        return getFilteredMarkush(mol -> true, false);
    }

    protected RgMolecule getFilteredMarkush(Predicate<Molecule> fragmentFilter, boolean clone) {
        RgMolecule markush = new RgMolecule();
        // The markush takes its dimension from the scaffold.
        markush.setDim(scaffold.getDim());
        markush.setRoot(getMol(scaffold, clone));
        // Collects groups whose fragments were all filtered out or that had none; these are never
        // added as R-groups.
        List<Integer> emptyRgroups = new ArrayList<>();
        fragmentMap.forEach((rgroupId, fragments) -> {
            List<Molecule> filteredFragments = fragments.stream()
                .filter(fragmentFilter)
                .map(mol -> getMol(mol, clone))
                .collect(Collectors.toList());
            // An empty group gets no addRgroup call and so no index, which is why the bridge and
            // condition loops below skip it.
            if (filteredFragments.isEmpty()) {
                emptyRgroups.add(rgroupId);
            }
            else {
                filteredFragments.forEach(mol -> markush.addRgroup(rgroupId, mol));
            }
        });
        bridgeMap.forEach((rgroupId, bridgeId) -> {
            // findRgroupIndex returns -1 for groups not in the markush. Example: R2 is a bridge
            // with no fragments, so R2 goes into emptyRgroups, the lookup gives -1, and its bridge
            // is written only through the property below.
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
        // R-groups without fragments are saved in a property of the markush.
        EmptyRgroupUtils.setProperty(
            markush,
            EmptyRgroupUtils.toString(emptyRgroups, bridgeMap::get, rlogicMap::get)
        );
        // Runs after every member is added, so it sees the complete markush.
        CleanUtil.arrangeComponents(markush, true, true);
        return markush;
    }

    /**
     * With clone, an independent copy is stored. Without it, the molecule itself is stored after
     * MoleculeUtil removes its parent and document links, so it can go into a new container.
     */
    private static Molecule getMol(Molecule mol, boolean clone) {
        if (clone) {
            return mol.clone();
        }
        MoleculeUtil.removeParent(mol);
        MoleculeUtil.removeDocument(mol);
        return mol;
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
        // Returns a copy, so callers cannot change which R-groups exist through it.
        return new ArrayList<>(fragmentMap.keySet());
    }

    @Override
    public final List<Integer> getSortedRgroupIds() {
        // IDs come back in ascending order, unlike getRgroupIds, whose order follows the HashMap.
        return fragmentMap.keySet().stream().sorted().collect(Collectors.toList());
    }

    @Override
    public final boolean containsRgroup(int rgroupId) {
        return fragmentMap.containsKey(rgroupId);
    }

    @Override
    public final int getFragmentCount(int rgroupId) {
        List<Molecule> list = fragmentMap.get(rgroupId);
        // A missing group and an existing empty group both give 0.
        return list != null ? list.size() : 0;
    }


    @Override
    public Molecule getFragment(int rgroupId, int index) {
        // An unknown group throws IllegalArgumentException; an index out of range throws
        // IndexOutOfBoundsException from List.get.
        return requireExistingFragmentList(rgroupId).get(index);
    }

    @Override
    public final List<Molecule> getFragments(int rgroupId) {
        List<Molecule> list = fragmentMap.get(rgroupId);
        // A read-only live view of the stored list. A missing group gives an empty list, the same
        // as an existing empty group.
        return list != null ? Collections.unmodifiableList(list) : Collections.emptyList();
    }

    @Override
    public void addFragments(int rgroupId, Collection<Molecule> fragments, boolean clone) {
        // Returns before the ID check, so an invalid ID with an empty collection does nothing.
        if (fragments.isEmpty()) {
            return;
        }
        requireValidRgroupId(rgroupId);
        // The first add creates the group.
        List<Molecule> fragmentList = fragmentMap.computeIfAbsent(rgroupId, k -> new ArrayList<>());
        for (Molecule mol : fragments) {
            fragmentList.add(getMol(mol, clone));
        }
    }

    @Override
    public void setFragment(int rgroupId, int index, Molecule fragment, boolean clone) {
        // The group must already exist, and index must be inside its current list.
        requireExistingFragmentList(rgroupId).set(index, getMol(fragment, clone));
    }

    @Override
    public void setFragments(int rgroupId, Collection<Molecule> fragments, boolean clone) {
        // An empty collection clears the group and may delete it. For example, R5 holding two
        // fragments with no bridge or condition is cleared, and revalidation then removes key 5.
        // An already empty or missing group is left as is, with no ID check.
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
            List<Molecule> fragmentList;
            List<Molecule> oldFragmentList = fragmentMap.get(rgroupId);
            // Fragments already stored in this R-group are kept as they are instead of being cloned again.
            Set<Molecule> oldFragmentSet = oldFragmentList != null
                ? new HashSet<>(oldFragmentList)
                : Collections.emptySet();
            // A new list replaces the old one instead of clearing it, so passing this group's own
            // getFragments view as fragments still reads the old members while the new list fills.
            fragmentList = new ArrayList<>();
            fragmentMap.put(rgroupId, fragmentList);
            for (Molecule mol : fragments) {
                // Membership is tested through the set, so a molecule the set reports as already
                // stored is adopted without cloning, and only new ones are cloned.
                fragmentList.add(getMol(mol, !oldFragmentSet.contains(mol)));
            }
        }
        else {
            List<Molecule> fragmentList;
            // A new list replaces the old one here as well, for the same reason as in the clone
            // branch.
            fragmentList = new ArrayList<>();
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
        // Sort the array of indices to be able to remove them starting from the end of the list.
        int[] sortedIndices = indices.clone();
        // Sorting a copy leaves the caller's array unchanged. Example: indices {0,2} on [a,b,c]
        // remove c and then a, leaving [b]; removing index 0 first would shift c to index 1.
        Arrays.sort(sortedIndices);
        List<Molecule> fragmentList = requireExistingFragmentList(rgroupId);
        for (int i = sortedIndices.length - 1; i >= 0; --i) {
            // The element is an int, so List.remove(int) removes by position, not by object.
            fragmentList.remove(sortedIndices[i]);
        }
        revalidateRgroupExistence(rgroupId);
    }

    @Override
    public void removeAllFragments(int rgroupId) {
        // Groups without fragments return early and are not revalidated.
        if (!hasFragments(rgroupId)) {
            return;
        }
        fragmentMap.get(rgroupId).clear();
        revalidateRgroupExistence(rgroupId);
    }

    @Override
    public void removeRgroup(int rgroupId) {
        // Removes the group from all three maps, whether or not it is a bridge or has a condition.
        fragmentMap.remove(rgroupId);
        bridgeMap.remove(rgroupId);
        rlogicMap.remove(rgroupId);
    }

    /**
     * Returns an unmodifiable view of the map's key set.
     *
     * @return an unmodifiable view of the map's key set.
     */
    protected final Set<Integer> getRgroupIdView() {
        // A live view, so it reflects later additions and removals of groups.
        return Collections.unmodifiableSet(fragmentMap.keySet());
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
        // Looks up the bridge through the inverse view; a bridge not in this model gives null.
        return bridgeMap.inverse().get(bridgeId);
    }

    @Override
    public int createBridge(RgroupBridgeId bridgeId) {
        Objects.requireNonNull(bridgeId);
        checkThatBridgeIdCanBeAdded(bridgeId);
        // The bridge gets a fresh R-group ID with an empty list. Because it is registered in
        // bridgeMap, revalidation keeps it.
        int rgId = FragmentModelUtils.getNextAvailableBridgeId(this);
        fragmentMap.put(rgId, new ArrayList<>());
        bridgeMap.put(rgId, bridgeId);
        return rgId;
    }

    protected void setBridgeId(int rgroupId, RgroupBridgeId bridgeId) {
        // Setting the current value, including null for a group without a bridge, changes nothing.
        if (Objects.equals(bridgeId, bridgeMap.get(rgroupId))) {
            return;
        }
        if (bridgeId == null) {
            bridgeMap.remove(rgroupId);
        }
        else {
            checkThatBridgeIdCanBeAdded(bridgeId);
            checkThatRgroupCanBecomeBridge(rgroupId);
            // A bridge cannot name its own R-group as one of its two components.
            if (bridgeId.getRgroupId1() == rgroupId || bridgeId.getRgroupId2() == rgroupId) {
                throw new IllegalArgumentException("An R-group bridge cannot reference itself.");
            }
            bridgeMap.put(rgroupId, bridgeId);
        }
        // After a bridge is removed, an empty group is deleted unless it still has an R-logic
        // condition.
        revalidateRgroupExistence(rgroupId);
    }

    private void checkThatBridgeIdCanBeAdded(RgroupBridgeId bridgeId) {
        if (bridgeMap.containsValue(bridgeId)) {
            throw new IllegalArgumentException("The given R-group bridge already exists in this model.");
        }
        // A bridge cannot join groups that are bridges themselves. Example: if R10 bridges R1 and
        // R2, a new bridge between R10 and R3 is rejected.
        if (bridgeMap.containsKey(bridgeId.getRgroupId1()) || bridgeMap.containsKey(bridgeId.getRgroupId2())) {
            throw new IllegalArgumentException(
                "One of the components of the given R-group bridge is already a bridge in this model."
            );
        }
    }

    private void checkThatRgroupCanBecomeBridge(int rgroupId) {
        requireValidRgroupId(rgroupId);
        if (bridgeMap.containsKey(rgroupId)) {
            throw new IllegalArgumentException("The given R-group is already a bridge.");
        }
        // A group already used as a component of some bridge cannot turn into a bridge.
        for (RgroupBridgeId value : bridgeMap.values()) {
            if (value.getRgroupId1() == rgroupId || value.getRgroupId2() == rgroupId) {
                throw new IllegalArgumentException(
                    "The given R-group cannot become a bridge, "
                        + "because it is already referenced in another bridge."
                );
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
        return rlogicMap.getOrDefault(rgroupId, RlogicCondition.of());
    }

    @Override
    public void setRlogicCondition(int rgroupId, RlogicCondition condition) {
        // Null or a default condition removes any entry; the ID is validated only when a condition
        // is stored.
        if (condition == null || condition.isDefault()) {
            rlogicMap.remove(rgroupId);
        }
        else {
            rlogicMap.put(requireValidRgroupId(rgroupId), condition);
        }
        // Storing a condition for an unknown valid ID creates an empty group. For example, setting
        // a non-default condition on a model without R7 adds key 7 with an empty list. Removing a
        // condition can delete an empty group.
        revalidateRgroupExistence(rgroupId);
    }

    // An R-group without fragments is kept only while it is a bridge or has an R-logic condition.
    private void revalidateRgroupExistence(int rgroupId) {
        List<Molecule> fragmentList = fragmentMap.get(rgroupId);
        if (fragmentList != null && !fragmentList.isEmpty()) {
            return;
        }
        // exists means the key is present with an empty list; groups that still have fragments
        // returned above.
        boolean exists = fragmentList != null;
        boolean shouldExist = bridgeMap.containsKey(rgroupId) || rlogicMap.containsKey(rgroupId);
        if (exists != shouldExist) {
            if (shouldExist) {
                fragmentMap.put(rgroupId, new ArrayList<>());
            }
            else {
                fragmentMap.remove(rgroupId);
            }
        }
    }

    private int requireValidRgroupId(int rgroupId) {
        // Valid IDs lie in [MIN_RGROUP_ID, MAX_RGROUP_ID]. The ID is returned so callers can
        // validate inline, as setRlogicCondition does.
        if (!FragmentModel.isValidRgroupId(rgroupId)) {
            throw new IllegalArgumentException(
                "The given R-group ID " + rgroupId
                    + " is not in the range of valid values: [" + FragmentModel.MIN_RGROUP_ID + ", "
                    + FragmentModel.MAX_RGROUP_ID + "]."
            );
        }
        return rgroupId;
    }

    private List<Molecule> requireExistingFragmentList(int rgroupId) {
        List<Molecule> list = fragmentMap.get(rgroupId);
        // Used by operations that must not create a group, such as setFragment and
        // removeFragments.
        if (list == null) {
            throw new IllegalArgumentException("The given R-group does not exist in the model (ID: " + rgroupId + ").");
        }
        return list;
    }
}

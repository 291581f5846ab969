package com.beldetia.markush.util;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.model.RlogicCondition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers that read or rewrite the R-groups, R-atoms and R-group bridges of a
 * FragmentModel; there are no instances.
 */
public final class FragmentModelUtils {

    /**
     * IDs above this value, up to Short.MAX_VALUE, count as special: aliased R-groups and new
     * bridges get their IDs from this range.
     */
    private static final int SPECIAL_RGROUP_ID_OFFSET = 30000;
    private static final Pattern SIMPLE_RGROUP_NAME_PATTERN = Pattern.compile("R([0-9]+)");

    private FragmentModelUtils() {
    }

    /**
     * Collects ratoms in the FragmentModel.
     *
     * @param fragModel the {@link FragmentModel} to search
     * @return the collected ratoms
     */
    public static List<MolAtom> collectRatoms(FragmentModel fragModel) {
        // R-atoms are the atoms whose atomic number is 134; the same value marks R-atoms in
        // HydrogenExpansionFinder.
        return collectAtoms(fragModel, MolAtom.RGROUP);
    }

    /**
     * Collects atoms with the given atomic number in the FragmentModel.
     *
     * @param fragModel the {@link FragmentModel} to search
     * @param atno      the atomic number of the atoms to collect
     * @return the collected atoms
     */
    public static List<MolAtom> collectAtoms(FragmentModel fragModel, int atno) {
        List<MolAtom> result = new ArrayList<>();
        // Visits every molecule the model iterates over, so both scaffold and definition atoms are
        // returned.
        for (Molecule mol : fragModel) {
            for (int i = 0, count = mol.getAtomCount(); i < count; i++) {
                MolAtom atom = mol.getAtom(i);
                if (atom.getAtno() == atno) {
                    result.add(atom);
                }
            }
        }
        return result;
    }

    /**
     * Collects all R-group IDs used by the FragmentModel. This is a superset of the R-group IDs
     * of {@link FragmentModel#getRgroupIds()}, as it also includes R-group IDs of R-atoms
     * and R-group IDs referenced by bridge IDs.
     *
     * @param fragModel the {@link FragmentModel} to search
     * @return the collected R-group IDs
     */
    public static Set<Integer> collectAllRgroupIds(FragmentModel fragModel) {
        Set<Integer> result = new HashSet<>(fragModel.getRgroupIds());
        for (MolAtom atom : collectRatoms(fragModel)) {
            result.add(atom.getRgroup());
        }
        for (RgroupBridgeId bridgeId : fragModel.getBridgeIds()) {
            result.add(bridgeId.getRgroupId1());
            result.add(bridgeId.getRgroupId2());
        }
        return result;
    }

    /**
     * Tests if the given R-group ID is connected to a bridge ID.
     *
     * @param fragModel the {@link FragmentModel} which uses the given R-group ID
     * @param rgroupId  the R-group ID
     * @return {@code true} if the given R-group ID is connected to a bridge ID, {@code false} otherwise
     */
    public static boolean isRelatedToBridge(FragmentModel fragModel, int rgroupId) {
        // Shortcut for models without bridges.
        if (fragModel.getBridgeCount() == 0) {
            return false;
        }
        for (RgroupBridgeId bridgeId : fragModel.getBridgeIds()) {
            // A match on either end of a bridge or on the bridge's own R-group ID counts as
            // related.
            if (rgroupId == bridgeId.getRgroupId1() ||
                    rgroupId == bridgeId.getRgroupId2() ||
                    rgroupId == fragModel.getRgroupId(bridgeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the bridge connected to the given R-group ID.
     *
     * @param fragModel the {@link FragmentModel} which uses the given bridge ID
     * @param rgroupId  the R-group ID
     * @return the connected bridge ID, {@code null} if no bridge found
     */
    public static RgroupBridgeId getRelatedBridge(FragmentModel fragModel, int rgroupId) {
        if (fragModel.getBridgeCount() == 0) {
            return null;
        }
        // Returns the first matching bridge in iteration order if several bridges share an end ID.
        for (RgroupBridgeId bridgeId : fragModel.getBridgeIds()) {
            if (rgroupId == bridgeId.getRgroupId1() ||
                    rgroupId == bridgeId.getRgroupId2() ||
                    rgroupId == fragModel.getRgroupId(bridgeId)) {
                return bridgeId;
            }
        }
        return null;
    }

    /**
     * Collects all R-group IDs used by the FragmentModel. That is, which can be reached from the scaffold.
     * <p>R-group IDs that are preserved in the FragmentModel but not reachable from the scaffold are excluded.</p>
     * <p>If both R-group IDs of an R-group bridge are referenced, the R-group ID of the bridge is included
     * as well.</p>
     *
     * @param fragModel the {@link FragmentModel} to search
     * @return the collected R-group IDs
     */
    public static Set<Integer> collectUsedRgroupIds(FragmentModel fragModel) {
        return collectUsedRgroupIdsWithFilter(fragModel, null);
    }

    /**
     * Collects R-group IDs referenced by the given fragments.
     * That is, it returns the R-group IDs connected to the given fragments' R-atoms
     * and the R-group ID of an R-group bridge ID if all of its R-group IDs are present in the fragments.
     *
     * @param fragModel the {@link FragmentModel} to search
     * @param fragments the given fragments
     * @return the collected R-group IDs
     */
    public static HashSet<Integer> collectReferencedRgroupIds(FragmentModel fragModel, Iterable<Molecule> fragments) {
        HashSet<Integer> referencedRgroups = new HashSet<>();
        for (Molecule frag : fragments) {
            Set<Integer> rgIds = MoleculeUtils.collectRgroupIds(frag);
            referencedRgroups.addAll(rgIds);
            // A bridge's own ID is added only when both of its end IDs occur in the same fragment;
            // ends spread over two fragments do not add it.
            if (fragModel.getBridgeCount() > 0) {
                for (RgroupBridgeId bridgeId : fragModel.getBridgeIds()) {
                    if (rgIds.contains(bridgeId.getRgroupId1()) && rgIds.contains(bridgeId.getRgroupId2())) {
                        referencedRgroups.add(fragModel.getRgroupId(bridgeId));
                    }
                }
            }
        }
        return referencedRgroups;
    }

    /**
     * Breadth-first walk over R-group references starting from the scaffold. The filter applies
     * only to R-group definition members, never to the scaffold. Each ID is queued at most once,
     * so R-groups that reference each other in a cycle still terminate.
     */
    static Set<Integer> collectUsedRgroupIdsWithFilter(FragmentModel fragModel, Predicate<Molecule> filter) {
        Set<Integer> usedRgroups = new HashSet<>();
        Queue<Integer> queue = new ArrayDeque<>();
        // SCAFFOLD_ID is the marker for the scaffold in collectReferencedRgroupIdsWithFilter.
        queue.add(FragmentModel.SCAFFOLD_ID);
        while (!queue.isEmpty()) {
            int rgroupId = queue.poll();
            for (int id : collectReferencedRgroupIdsWithFilter(fragModel, rgroupId, filter)) {
                if (usedRgroups.add(id)) {
                    queue.add(id);
                }
            }
        }
        return usedRgroups;
    }

    static Set<Integer> collectReferencedRgroupIdsWithFilter(FragmentModel fragModel, int rgroupId,
                                                             Predicate<Molecule> filter) {
        Collection<Molecule> fragments;
        if (rgroupId == FragmentModel.SCAFFOLD_ID) {
            fragments = Collections.singleton(fragModel.getScaffold());
        } else {
            if (filter == null) {
                fragments = fragModel.getFragments(rgroupId);
            } else {
                fragments = fragModel.getFragments(rgroupId).stream().filter(filter).collect(Collectors.toList());
            }
        }
        return collectReferencedRgroupIds(fragModel, fragments);
    }

    /**
     * Removes all unused R-groups from the FragmentModel.
     * That is, which are completely unreachable from the scaffold,
     * so they cannot change the enumeration result.
     *
     * @param fragModel the {@link FragmentModel} to modify
     */
    public static void removeUnusedRgroups(FragmentModel fragModel) {
        removeUnusedRgroups(fragModel, fragModel.getRgroupIds());
    }

    /**
     * Removes the given R-groups from the FragmentModel if they are unused.
     * That is, which are completely unreachable from the scaffold,
     * so they cannot change the enumeration result.
     * Unused R-group bridges are removed as bridges.
     *
     * @param fragModel  the {@link FragmentModel} to modify
     * @param rgroupIds  all R-group IDs to check
     */
    public static void removeUnusedRgroups(FragmentModel fragModel, Collection<Integer> rgroupIds) {
        // Reachability is computed once, before any removal, so removing one R-group does not
        // change the result for the rest of the loop.
        Set<Integer> usedRgroupIds = collectUsedRgroupIds(fragModel);
        for (int rgroupId : rgroupIds) {
            if (!usedRgroupIds.contains(rgroupId)) {
                // A bridge has to be removed through its bridge ID, not as a plain R-group.
                if (fragModel.isBridge(rgroupId)) {
                    fragModel.removeBridge(fragModel.getBridgeId(rgroupId));
                } else {
                    fragModel.removeRgroup(rgroupId);
                }
            }
        }
    }

    /**
     * Finds a new R-group ID that is not used in the FragmentModel.
     * <p>
     * Note that this method tries to find a new R-group ID that is close to the already used R-group IDs,
     * and it does not take into account other special IDs, such as bridge IDs.
     * </p>
     *
     * @param fragModel the {@link FragmentModel} to search
     * @return the new R-group ID
     */
    public static int findNextRgroupId(FragmentModel fragModel) {
        List<Integer> rgroupIds = new ArrayList<>(collectAllRgroupIds(fragModel));
        // An empty model starts numbering at 1.
        if (rgroupIds.isEmpty()) {
            return 1;
        }
        Collections.sort(rgroupIds);
        for (int i = 0; i < rgroupIds.size() - 1; i++) {
            // Returns one above the low side of the first gap wider than 10000, so a separate high
            // block of IDs is skipped. For IDs {1, 2, 30001} the gap 30001 - 2 exceeds 10000 and
            // the result is 3.
            if (rgroupIds.get(i + 1) - rgroupIds.get(i) > 10000) { // find gap
                return rgroupIds.get(i) + 1;
            }
        }
        return Collections.max(rgroupIds) + 1;
    }

    /**
     * Renames an R-group in the FragmentModel.
     *
     * @param fragModel   the {@link FragmentModel} to modify
     * @param rgroupId    the R-group ID to rename
     * @param newName     the new name; if it is not of the form {@code R<number>},
     *                    it is treated as the new label of the R-group
     */
    public static void renameRgroup(FragmentModel fragModel, int rgroupId, String newName) {
        if (fragModel.isBridge(rgroupId)) {
            throw new IllegalArgumentException("R-group bridge cannot be renamed.");
        }
        Matcher m = SIMPLE_RGROUP_NAME_PATTERN.matcher(newName);
        // Only the whole name "R<digits>" counts as a numeric rename; "R1a" or " R1" become
        // aliases.
        if (m.matches()) {
            int newId = Integer.parseInt(m.group(1));
            renameRgroup(fragModel, rgroupId, newId);
        } else {
            renameRgroupWithAlias(fragModel, rgroupId, newName);
        }
    }

    private static void renameRgroup(FragmentModel fragModel, int oldRgroupId, int newRgroupId) {
        if (newRgroupId == oldRgroupId) {
            return;
        } else if (newRgroupId > Short.MAX_VALUE) {
            // The ID must fit in a short; larger values are rejected before any change is made.
            throw new IllegalArgumentException("R-group ID must be at most " + Short.MAX_VALUE + '.');
        }
        Set<Integer> allRgroupIds = collectAllRgroupIds(fragModel);
        if (allRgroupIds.contains(newRgroupId)) {
            throw new IllegalArgumentException("R-group R" + newRgroupId + " is already used.");
        }
        reassignRgroupDefinitions(fragModel,
                ListUtils.of(oldRgroupId), id -> id == oldRgroupId ? newRgroupId : id);
        for (MolAtom ratom : collectRatoms(fragModel)) {
            if (ratom.getRgroup() == oldRgroupId) {
                ratom.setRgroup(newRgroupId);
                ratom.setAliasstr(null);
                MoleculeUtils.removeFormattedLabel(ratom);
            }
        }
    }

    private static void renameRgroupWithAlias(FragmentModel fragModel, int rgroupId, String alias) {
        if (StringUtils.isBlank(alias)) {
            throw new IllegalArgumentException("R-group name must not be empty.");
        }
        int newRgroupId;
        // An aliased R-group always sits on a special ID. A non-special ID first moves to the next
        // free special ID; an ID that is already special keeps it.
        if (isSpecialRgroupId(rgroupId)) {
            newRgroupId = rgroupId;
        } else {
            newRgroupId = getNextAvailableSpecialId(fragModel);
            // This call clears any previous alias, which the loop below sets again.
            renameRgroup(fragModel, rgroupId, newRgroupId);
        }
        String label = getLabelWithoutAutoFormatting(alias);
        for (MolAtom ratom : collectRatoms(fragModel)) {
            if (ratom.getRgroup() == newRgroupId) {
                ratom.setAliasstr(alias);
                // A formatted label is stored only when the text without auto-formatting differs
                // from the alias itself.
                if (!alias.equals(label)) {
                    MoleculeUtils.setFormattedLabel(ratom, label);
                } else {
                    MoleculeUtils.removeFormattedLabel(ratom);
                }
            }
        }
    }

    private static String getLabelWithoutAutoFormatting(String alias) {
        ShortTeXDocument std = new ShortTeXDocument(alias);
        std.disableAutoFormatting();
        return std.toString();
    }

    /**
     * Reassigns R-group IDs in the FragmentModel.
     *
     * @param fragModel         the {@link FragmentModel} to modify
     * @param rgroupMapping     a mapping between old and new R-group IDs
     */
    public static void reassignRgroups(FragmentModel fragModel, Map<Integer, Integer> rgroupMapping) {
        Set<Integer> oldIdsToChange = rgroupMapping.keySet();
        Set<Integer> allRgroupIds = collectAllRgroupIds(fragModel);
        // A target ID may already exist only if it is also being remapped away, so permutations
        // such as {1->2, 2->1} are allowed.
        for (Integer rgId : rgroupMapping.values()) {
            if (!oldIdsToChange.contains(rgId) && allRgroupIds.contains(rgId)) {
                throw new IllegalArgumentException("R-group R" + rgId + " is already used.");
            }
        }

        // IDs missing from the mapping map to themselves.
        IntFunction<Integer> mappingFunction = id -> rgroupMapping.getOrDefault(id, id);
        changeRatomIds(fragModel, mappingFunction);
        reassignRgroupDefinitions(fragModel, oldIdsToChange, mappingFunction);
    }

    private static void changeRatomIds(FragmentModel fragModel, IntFunction<Integer> rgroupMapping) {
        for (MolAtom atom : collectRatoms(fragModel)) {
            int oldId = atom.getRgroup();
            int newId = rgroupMapping.apply(oldId);
            if (oldId != newId) {
                atom.setRgroup(newId);
            }
        }
    }

    private static void reassignRgroupDefinitions(FragmentModel fragModel,
                                                  Collection<Integer> oldIdsToChange, IntFunction<Integer> rgroupMapping) {
        Map<Integer, List<Molecule>> rgroupDefMap = new HashMap<>();
        Map<Integer, RlogicCondition> rgroupRlogicMap = new HashMap<>();
        // All old definitions are removed before any is re-added under its new ID, so swapped or
        // chained mappings never collide with a definition that has not yet moved.
        for (int oldId : oldIdsToChange) {
            int newId = rgroupMapping.apply(oldId);
            if (oldId != newId) {
                // Checked per ID while removing, so definitions handled earlier in the loop are
                // already removed when this throws.
                if (fragModel.isBridge(oldId)) {
                    throw new IllegalArgumentException("R-group bridge cannot be reassigned.");
                }
                rgroupDefMap.put(newId, new ArrayList<>(fragModel.getFragments(oldId)));
                rgroupRlogicMap.put(newId, fragModel.getRlogicCondition(oldId));
                fragModel.removeRgroup(oldId);
            }
        }
        // Bridges are rebuilt whenever either end ID changes. The TreeMap re-creates them in
        // RgroupBridgeId order.
        Map<RgroupBridgeId, List<Molecule>> bridgeDefMap = new TreeMap<>();
        Map<RgroupBridgeId, Boolean> bridgeSwapped = new HashMap<>();
        Map<RgroupBridgeId, RlogicCondition> bridgeRlogicMap = new HashMap<>();
        for (RgroupBridgeId oldBridgeId : fragModel.getBridgeIds()) {
            int newId1 = rgroupMapping.apply(oldBridgeId.getRgroupId1());
            int newId2 = rgroupMapping.apply(oldBridgeId.getRgroupId2());
            RgroupBridgeId newBridgeId = new RgroupBridgeId(newId1, newId2);
            if (!oldBridgeId.equals(newBridgeId)) {
                int oldId = fragModel.getRgroupId(oldBridgeId);
                bridgeDefMap.put(newBridgeId, new ArrayList<>(fragModel.getFragments(oldId)));
                // Records whether the mapping puts the first end above the second; the attachment
                // points of those fragments are then reordered.
                bridgeSwapped.put(newBridgeId, newId1 > newId2);
                bridgeRlogicMap.put(newBridgeId, fragModel.getRlogicCondition(oldId));
                fragModel.removeBridge(oldBridgeId);
            }
        }
        // New definitions are added only after every old plain R-group and changed bridge has been
        // removed.
        for (int newId : rgroupDefMap.keySet()) {
            fragModel.addFragments(newId, rgroupDefMap.get(newId), false);
            fragModel.setRlogicCondition(newId, rgroupRlogicMap.get(newId));
        }
        for (RgroupBridgeId newBridgeId : bridgeDefMap.keySet()) {
            int newId = fragModel.createBridge(newBridgeId);
            boolean swapped = bridgeSwapped.get(newBridgeId);
            for (Molecule fragment : bridgeDefMap.get(newBridgeId)) {
                fixAttachmentPoints(fragment, swapped);
                fragModel.addFragment(newId, fragment, false);
            }
            fragModel.setRlogicCondition(newId, bridgeRlogicMap.get(newBridgeId));
        }
    }

    private static void fixAttachmentPoints(Molecule fragment, boolean swap) {
        if (swap) {
            // Only fragments with exactly two attachments are changed; the first gets order 2 and
            // the second gets order 1.
            MolAtom[] attachments = MolImportUtil.getAttachments(fragment);
            if (attachments.length == 2) {
                attachments[0].setRgroupAttachmentPointOrder(2);
                attachments[1].setRgroupAttachmentPointOrder(1);
            }
        }
    }

    /**
     * Collects the alias or formatted label of R-groups in the FragmentModel.
     *
     * @param fragModel the {@link FragmentModel} to search
     * @return the collected alias or formatted labels using the R-group IDs as keys
     */
    public static Map<Integer, String> collectRgroupAliasMap(FragmentModel fragModel) {
        Map<Integer, String> aliasMap = new HashMap<>();
        for (MolAtom atom : collectRatoms(fragModel)) {
            int rgId = atom.getRgroup();
            // The first R-atom that yields a name wins for each ID. An atom with neither alias nor
            // formatted label adds nothing, so a later atom with the same ID can still supply one.
            if (aliasMap.containsKey(rgId)) {
                continue;
            }
            String alias = atom.getAliasstr();
            String formattedLabel = MoleculeUtils.getFormattedLabel(atom);
            // The alias takes precedence over the formatted label; both are trimmed.
            if (alias != null) {
                aliasMap.put(rgId, alias.trim());
            } else if (formattedLabel != null) {
                aliasMap.put(rgId, new ShortTeXDocument(formattedLabel).getDeFormattedContent().trim());
            }
        }
        return aliasMap;
    }

    /**
     * Finds a new R-group bridge ID that is not used in the FragmentModel.
     *
     * @param fragModel the {@link FragmentModel} to search
     * @return the new R-group bridge ID
     */
    public static int getNextAvailableBridgeId(FragmentModel fragModel) {
        return getNextAvailableSpecialId(fragModel);
    }

    private static int getNextAvailableSpecialId(FragmentModel fragModel) {
        // Returns the lowest unused ID starting at 30001.
        int rgId = SPECIAL_RGROUP_ID_OFFSET + 1;
        Set<Integer> allRgroupIds = collectAllRgroupIds(fragModel);
        while (allRgroupIds.contains(rgId)) {
            ++rgId;
        }
        return rgId;
    }

    /**
     * Tests if the given R-group ID is special, that is, it is greater than
     * {@link #SPECIAL_RGROUP_ID_OFFSET} and at most 32767.
     *
     * @param rgroupId the R-group ID
     * @return {@code true} if the given R-group ID is special, {@code false} otherwise
     */
    public static boolean isSpecialRgroupId(int rgroupId) {
        return rgroupId > SPECIAL_RGROUP_ID_OFFSET && rgroupId <= Short.MAX_VALUE;
    }

    /**
     * Creates a hydrogen fragment with one attachment point.
     *
     * @param clean2D if the result should contain 2D coordinates
     * @return the created {@link Molecule}
     */
    public static Molecule createHydrogenFragment(boolean clean2D) {
        Molecule fragment = new Molecule();
        MolAtom hAtom = new MolAtom(1);
        fragment.add(hAtom);
        // One hydrogen atom with attachment point 1; the valence check runs after the attachment
        // point is added.
        MoleculeUtils.addAttachmentPoint(hAtom, 1, 1, clean2D);
        fragment.valenceCheck();
        return fragment;
    }
}

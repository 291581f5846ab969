package com.beldetia.markush.model;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.util.mol.MoleculeUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;

/**
 * This class contains utility methods for the {@link FragmentModel}.
 *
 */
public final class FragmentModelUtils {

    /**
     * IDs above this value, up to MAX_RGROUP_ID, are the special IDs.
     */
    private static final int SPECIAL_RGROUP_ID_OFFSET = 30000;

    private FragmentModelUtils() {}

    /**
     * @return a new list containing the R-atoms occurring in the chemical model.
     */
    public static List<MolAtom> collectRatoms(FragmentModel fm) {
        // 134 is the atomic number used for R-atoms
        return collectAtoms(fm, MolAtom.RGROUP);
    }

    /**
     * A general method to return the atoms with a given atomic number for the occurring fragments.
     *
     * @return a new list containing the occurring atoms with the specific atomic number.
     */
    public static List<MolAtom> collectAtoms(FragmentModel fm, int atno) {
        List<MolAtom> result = new ArrayList<>();
        // Iteration yields the scaffold first, then the R-group fragments.
        for (Molecule fr : fm) {
            int atomCount = fr.getAtomCount();
            for (int i = 0; i < atomCount; i++) {
                MolAtom atom = fr.getAtom(i);
                if (atom.getAtno() == atno) {
                    result.add(atom);
                }
            }
        }

        return result;
    }

    /**
     * @return the set of all R-group IDs (gathered from the internal indexes, the occurring
     * Markush atoms and the bridge end points) contained by the model.
     */
    public static Set<Integer> collectAllRgroupIds(FragmentModel fm) {
        Set<Integer> result = new HashSet<>(fm.getRgroupIds());

        for (MolAtom ra : collectRatoms(fm)) {
            // R-atom numbers are added even when no R-group with that ID exists in the model.
            result.add(ra.getRgroup());
        }

        for (RgroupBridgeId bridgeId : fm.getBridgeIds()) {
            result.add(bridgeId.getRgroupId1());
            result.add(bridgeId.getRgroupId2());
        }

        return result;
    }

    /**
     * @return all R-groups referenced by the scaffold.
     */
    public static Set<Integer> collectUsedRgroupIds(FragmentModel fm) {
        return collectUsedRgroupIdsWithFilter(fm, null);
    }

    /**
     * Collects all R-groups referenced by the scaffold using the supplied filter.
     *
     * @param filter to be used when determining the R-groups referenced; filters on the
     *               fragments of an R-group.
     */
    public static Set<Integer> collectUsedRgroupIdsWithFilter(FragmentModel fm, Predicate<Molecule> filter) {
        Set<Integer> usedRgroups = new HashSet<>();
        Queue<Integer> queue = new ArrayDeque<>();
        // The walk starts from the scaffold, so R-groups reachable only from unreferenced R-groups
        // are left out.
        queue.add(FragmentModel.SCAFFOLD_ID);
        while (!queue.isEmpty()) {
            // Each ID is enqueued once, because add returns false for IDs already seen. R-groups
            // that reference each other or themselves therefore do not loop.
            for (int id : collectReferencedRgroupIdsWithFilter(fm, queue.poll(), filter)) {
                if (usedRgroups.add(id)) {
                    queue.add(id);
                }
            }
        }

        return usedRgroups;
    }

    /**
     * @return the R-group IDs referenced by the given fragments.
     */
    public static Set<Integer> collectReferencedRgroupIds(FragmentModel fm, Iterable<Molecule> fragments) {
        Set<Integer> referencedRgroups = new HashSet<>();
        for (Molecule frag : fragments) {
            Set<Integer> rgIds = MoleculeUtils.collectReferencedRgroupIds(frag);
            referencedRgroups.addAll(rgIds);

            // Skips reading the bridge IDs when there are none.
            if (fm.getBridgeCount() > 0) {
                for (RgroupBridgeId bridgeId : fm.getBridgeIds()) {
                    // Checked per fragment: a bridge's R-group counts as referenced only when a
                    // single fragment holds both end points. For example, a fragment with R1 and
                    // R2 adds the R-group bound to bridge (1, 2).
                    if (rgIds.contains(bridgeId.getRgroupId1()) && rgIds.contains(bridgeId.getRgroupId2())) {
                        referencedRgroups.add(fm.getRgroupId(bridgeId));
                    }
                }
            }
        }

        return referencedRgroups;
    }

    /**
     * Collects all R-group IDs referenced by the fragments of the given R-group using a filter.
     * This method is the same as {@code collectReferencedRgroupIds(fm, fm.getFragments(rgroupId))}
     * except that it filters the fragments first.
     *
     * @param rgroupId the R-group ID to process
     * @param filter the filter to be applied on the fragments before processing.
     *               {@code null} value is permitted, meaning no given filter.
     * @return the R-group IDs referenced by the model filtering accordingly the given fragments.
     *         {@link FragmentModel#SCAFFOLD_ID} is applicable.
     */
    public static Set<Integer> collectReferencedRgroupIdsWithFilter(FragmentModel fm, int rgroupId, Predicate<Molecule> filter) {
        // The scaffold is never filtered, and a null filter keeps every fragment.
        Collection<Molecule> fragments = rgroupId == FragmentModel.SCAFFOLD_ID ? List.of(fm.getScaffold())
                : filter == null
                    ? fm.getFragments(rgroupId)
                    : fm.getFragments(rgroupId)
                    .stream()
                    .filter(filter)
                    .toList();

        return collectReferencedRgroupIds(fm, fragments);
    }

    /**
     * Queries the given R-group ID if it's a member of the special ID-s.
     */
    public static boolean isSpecialRgroupId(int rgroupId) {
        // Special IDs are 30001..32767: the offset itself is excluded and MAX_RGROUP_ID is
        // included.
        return rgroupId > FragmentModelUtils.SPECIAL_RGROUP_ID_OFFSET
                && rgroupId <= FragmentModel.MAX_RGROUP_ID;
    }

    /**
     * Finds a non-existing R-group ID for special tasks.
     */
    public static int findNextSpecialRgroupId(FragmentModel fm) {
        // All known IDs, including R-atom numbers and bridge end points, so the result matches
        // none of them. Example: with 30001 and 30002 taken, 30003 is returned.
        Set<Integer> allRgroupIds = collectAllRgroupIds(fm);
        int rgId;
        // Skip the special IDs already in use
        for (rgId = FragmentModelUtils.SPECIAL_RGROUP_ID_OFFSET + 1; allRgroupIds.contains(rgId); rgId++) {
        }

        return rgId;
    }

    /**
     * Finds a new R-group ID based on a single heuristic.
     * <br/>
     * Returns 1 if the model has no R-group IDs. Otherwise the IDs are sorted, and the successor
     * of the first ID followed by a gap larger than 10000 is returned; if there is no such gap,
     * the successor of the largest ID is returned.
     */
    public static int findNextRgroupId(FragmentModel fm) {
        List<Integer> rgroupIds = new ArrayList<>(collectAllRgroupIds(fm));
        if (rgroupIds.isEmpty()) {
            return 1;
        } else {
            Collections.sort(rgroupIds);
            // Example: IDs {1, 2, 3, 30001} give 4, since 30001 - 3 = 29998 exceeds 10000; IDs {1,
            // 2, 5} give 6. The gap must be strictly above 10000.
            for (int i = 0; i < rgroupIds.size() - 1; i++) {
                if (rgroupIds.get(i + 1) - rgroupIds.get(i) > 10000) {
                    return rgroupIds.get(i) + 1;
                }
            }

            return Collections.max(rgroupIds) + 1;
        }
    }

    static <K, V> K findKeyByValue(Map<K, V> map, V value) {
        // If several keys map to equal values, findAny may return any of them; null when none
        // matches.
        return map.entrySet().stream()
                .filter(e -> Objects.equals(e.getValue(), value))
                .map(Map.Entry::getKey)
                .findAny()
                .orElse(null);
    }
}

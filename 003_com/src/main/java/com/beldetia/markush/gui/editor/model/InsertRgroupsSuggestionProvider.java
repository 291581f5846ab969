package com.beldetia.markush.gui.editor.model;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.gui.common.model.StructureEditor;
import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.ListUtils;
import com.beldetia.markush.util.MoleculeUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Suggestion provider that provides a suggestion for the user to renumber the R-groups of newly added molecules
 * that have conflicting R-group labels with existing R-groups.
 */
class InsertRgroupsSuggestionProvider implements StructureEditor.SuggestionProvider {

    private final GuiFragmentModel fragModel;

    InsertRgroupsSuggestionProvider(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
    }

    /**
     * Runs for each structure being inserted. A prompt appears only for R-groups that are new to
     * the scaffold and already used elsewhere in the fragment model. Otherwise, or if the user
     * chooses reuse, the molecule is left unchanged.
     */
    @Override
    public void suggest(StructureEditor.SuggestionContext context) {
        Set<Integer> newlyReferencedRgroups = getNewlyReferencedRgroups(fragModel.getScaffold(), context.molecule());
        if (newlyReferencedRgroups.isEmpty()) {
            return;
        }

        // Collected only after the scaffold check, so inserts without new R-atoms never scan the
        // whole model.
        Set<Integer> usedRgroups = FragmentModelUtils.collectAllRgroupIds(fragModel);
        List<Integer> newlyReferencedUsedRgroups = newlyReferencedRgroups.stream()
                .filter(usedRgroups::contains)
                .collect(Collectors.toList());
        if (newlyReferencedUsedRgroups.isEmpty()) {
            return;
        }

        // shiftRgroups renumbers the model before the molecule is replaced, so both use the same
        // numbering.
        if (presentSuggestion(context, newlyReferencedUsedRgroups)) {
            Molecule updatedMolecule = shiftRgroups(context.molecule(), usedRgroups, newlyReferencedUsedRgroups);
            context.setMolecule(updatedMolecule);
        }
    }

    /**
     * Returns the set of newly referenced R-group IDs, i.e. the R-group IDs of the R-atoms in the root of
     * {@code newMolecule} that are not already referenced in {@code oldMolecule}.
     */
    private static Set<Integer> getNewlyReferencedRgroups(Molecule oldMolecule, Molecule newMolecule) {
        Set<Integer> previouslyReferencedRgroups = MoleculeUtils.collectRgroupIds(oldMolecule);
        return MoleculeUtils.ratoms(getRoot(newMolecule))
                .map(MolAtom::getRgroup)
                .filter(rgId -> !previouslyReferencedRgroups.contains(rgId))
                .collect(Collectors.toSet());
    }

    /**
     * Only R-atoms of the root count. For an RgMolecule, R-atoms inside its R-group definitions
     * are ignored.
     */
    private static Molecule getRoot(Molecule molecule) {
        return molecule instanceof RgMolecule ? ((RgMolecule) molecule).getRoot() : molecule;
    }

    /**
     * Presents the renumbering suggestion to the user. Returns {@code true} if the user chooses to insert new R-groups
     * and {@code false} if they choose to reuse existing R-groups or cancel (the latter also cancels the context).
     */
    private boolean presentSuggestion(StructureEditor.SuggestionContext context, List<Integer> rgroupIds) {
        final Optional<Integer> answer;
        if (rgroupIds.size() == 1) {
            int rgId = rgroupIds.get(0);
            // %1$d reuses the first argument, so the same ID appears twice.
            String message = String.format("R%d already exists%s. "
                            + "Do you want to renumber existing R-groups to insert a new R%1$d?",
                    rgId,
                    getAliasMessage(rgId));
            answer = context.presenter().suggest(message,
                    "Existing R-group",
                    ListUtils.of("Insert New R" + rgId, "Reuse R" + rgId));
        } else {
            String rgroupList = rgroupIds.stream()
                    .map(rgId -> "R" + rgId + getAliasMessage(rgId))
                    .collect(Collectors.joining(", "));
            String message = String.format("%d newly added R-groups already exist.\n"
                            + "Do you want to renumber R-groups to insert new R-groups?\n\n"
                            + "Existing R-groups: %s",
                    rgroupIds.size(),
                    rgroupList);
            answer = context.presenter().suggest(message,
                    "Existing R-groups",
                    ListUtils.of("Insert New R-groups", "Reuse R-groups"));
        }

        // Index 0 is the first option, "Insert New ...". An empty answer means the dialog was
        // dismissed, which cancels the whole context.
        if (answer.isPresent()) {
            return answer.get() == 0;
        } else {
            context.cancel();
            return false;
        }
    }

    private String getAliasMessage(int rgroupId) {
        return fragModel.hasNonDefaultDisplayName(rgroupId) ?
                String.format(" (as %s)", fragModel.getDisplayName(rgroupId))
                : "";
    }

    /**
     * Shifts the IDs of existing R-groups to make space for the new R-groups.
     *
     * @param molecule new molecule before renumbering
     * @param usedRgroups set of existing R-group IDs
     * @param newRgroups list of new R-group IDs that overlap with existing R-groups
     * @return molecule after renumbering
     */
    private Molecule shiftRgroups(Molecule molecule,
                                  Set<Integer> usedRgroups,
                                  List<Integer> newRgroups) {
        // min and max call get() on stream results, which needs at least one ID. Every ID here is
        // also in usedRgroups, which createMappingForShift relies on.
        assert !newRgroups.isEmpty();

        int min = newRgroups.stream().min(Integer::compare).get();
        int max = newRgroups.stream().max(Integer::compare).get();
        Set<Integer> occupiedRgroups = new HashSet<>(usedRgroups);
        occupiedRgroups.addAll(MoleculeUtils.collectRgroupIds(molecule));
        Map<Integer, Integer> rgroupMapping = createMappingForShift(occupiedRgroups, min, max);

        // Existing R-groups in the model are renumbered first, using the full mapping.
        FragmentModelEditor.bulkUpdate(fragModel, fm -> FragmentModelUtils.reassignRgroups(fm, rgroupMapping));

        newRgroups.forEach(rgroupMapping::remove);  // preserve the R-group ID of new R-groups as they are not shifted

        // A Markush molecule is rebuilt through a temporary fragment model and a new molecule is
        // returned. Otherwise the R-atoms are renumbered in place and the same instance is
        // returned.
        if (FragmentModelEditor.isMarkush(molecule)) {
            BasicFragmentModel tempModel = new BasicFragmentModel(molecule);
            FragmentModelUtils.reassignRgroups(tempModel, rgroupMapping);
            return tempModel.convertToMarkush();
        } else {
            MoleculeUtils.ratoms(molecule).forEach(atom -> {
                int oldId = atom.getRgroup();
                atom.setRgroup(rgroupMapping.getOrDefault(oldId, oldId));
            });
            return molecule;
        }
    }

    /**
     * Creates a mapping from old to new IDs for R-group ID shifting to insert new R-groups.
     *
     * @param usedRgroups used R-group IDs
     * @param min lowest inserted new R-group ID
     * @param max highest inserted new R-group ID
     * @return a mapping from old IDs to new IDs
     */
    static Map<Integer, Integer> createMappingForShift(Set<Integer> usedRgroups, int min, int max) {
        // Example: used {1, 2, 3, 5, 6}, min 2, max 3. IDs in [2, 3] move past max: 2 -> 4, 3 ->
        // 5. The loop then starts at 4 with shift 2: 4 is free (shift 1), 5 -> 6, 6 -> 7, 7 is
        // free (shift 0). Result: {2->4, 3->5, 5->6, 6->7}. IDs 2 and 3 become free and no two old
        // IDs collide.
        List<Integer> sortedIdsBetweenTheBounds = usedRgroups.stream()
                .filter(i -> min <= i && i <= max)
                .sorted()
                .collect(Collectors.toList());

        int size = sortedIdsBetweenTheBounds.size();
        // Needs at least one used ID within [min, max], otherwise get(-1) throws
        // IndexOutOfBoundsException. The last element is the largest used ID in range.
        int nextId = sortedIdsBetweenTheBounds.get(size - 1) + 1;
        Map<Integer, Integer> mapping = new HashMap<>();
        for (int i = 0; i < size; i++) {
            mapping.put(sortedIdsBetweenTheBounds.get(i), nextId + i);
        }

        // Each used ID at or above nextId is pushed up by the number of slots still missing, and
        // each free ID absorbs one slot. The loop ends after size free IDs, and higher IDs stay
        // unchanged.
        for (int id = nextId, shiftSize = size; shiftSize > 0; id++) {
            if (usedRgroups.contains(id)) {
                mapping.put(id, id + shiftSize);
            } else {
                shiftSize--;
            }
        }

        return mapping;
    }
}

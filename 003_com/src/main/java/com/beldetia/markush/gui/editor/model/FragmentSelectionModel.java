/*
 * Keeps one tree selection over the R-group tree plus one list selection of fragment indices per
 * R-group id, keeps them in step with each other and with the fragment model, and reports their
 * changes as model events. Model change events rebuild the per-group list models, a tree change
 * clears the fragment lists of newly selected groups, and a reset on one list clears the other
 * lists. Changes this class makes itself run inside adjustSelection, whose selectionIsAdjusting
 * flag stops the listeners from reacting to them or firing events. lastSelectedRgroupIds keeps the
 * group set seen at the previous tree change so only new groups are cleared.
 */
package com.beldetia.markush.gui.editor.model;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.common.model.ResetableListSelectionModel;
import com.beldetia.markush.gui.document.DocumentReferenceUtils;
import com.beldetia.markush.gui.editor.model.events.CombinedFragmentModelSelectionEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelChangeEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentSelectionEvent;
import com.beldetia.markush.gui.editor.model.events.RgroupSelectionEvent;
import com.beldetia.markush.util.FragmentModelUtils;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.ArrayUtils;

public class FragmentSelectionModel {
    private final GuiFragmentModel fragModel;
    private final TreeSelectionModel treeSelectionModel = new DefaultTreeSelectionModel();
    private final Map<Integer, ListSelectionModel> listSelectionModels = new HashMap<>();
    private boolean selectionIsAdjusting = false;
    /**
     * Starts empty, so the first tree change clears the fragment lists of every group it selects.
     */
    private Set<Integer> lastSelectedRgroupIds = Collections.emptySet();

    FragmentSelectionModel(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
        // Building the list models before any event arrives lets getListSelectionModel answer
        // right after construction.
        updateListSelectionModels();
        fragModel.addListener(this::onModelChange);
        treeSelectionModel.addTreeSelectionListener(this::onTreeSelectionChange);
    }

    private void onModelChange(FragmentModelEvent e) {
        if (e instanceof FragmentModelChangeEvent) {
            updateListSelectionModels();
        }
    }

    private void onTreeSelectionChange(TreeSelectionEvent e) {
        if (!selectionIsAdjusting) {
            adjustSelection(() -> {
                Set<Integer> selectedRgroupIds = getSelectedRgroupIds();
                // Example: previous groups {1, 2} and now {2, 3} give a difference of {3}, so only
                // group 3's list is cleared and group 2 keeps its fragment selection.
                clearFragmentSelections(Sets.difference(selectedRgroupIds, lastSelectedRgroupIds));
                lastSelectedRgroupIds = selectedRgroupIds;
            });
            // Fired after the flag is reset, once for each tree change not made by this class.
            fragModel.fireModelEvent(new RgroupSelectionEvent(fragModel));
        }
    }

    private void onListSelectionChange(ListSelectionEvent e, int rgroupId) {
        // While the user is still dragging, the list reports adjusting events; only the final
        // event of the gesture becomes a FragmentSelectionEvent.
        if (!selectionIsAdjusting && !e.getValueIsAdjusting()) {
            fragModel.fireModelEvent(new FragmentSelectionEvent(fragModel, rgroupId));
        }
    }

    private void onListSelectionReset(ListSelectionModel source) {
        if (!selectionIsAdjusting) {
            // A reset on one group's list clears every other non-empty list, so fragment selection
            // is left only in the list that was reset.
            adjustSelection(() -> clearFragmentSelections(
                    listSelectionModels.values().stream().filter(sm -> sm != source)
            ));
        }
    }

    private void adjustSelection(Runnable action) {
        selectionIsAdjusting = true;
        try {
            action.run();
        } finally {
            selectionIsAdjusting = false;
        }
    }

    private void updateListSelectionModels() {
        Set<Integer> rgroupIds = FragmentModelUtils.collectAllRgroupIds(fragModel);
        // Removing the keys drops the models of groups gone from the model, while models of groups
        // that remain are kept with their selections.
        listSelectionModels.keySet().retainAll(rgroupIds);
        rgroupIds.stream()
                .filter(rgroupId -> !listSelectionModels.containsKey(rgroupId))
                .forEach(rgroupId -> listSelectionModels.put(rgroupId, createListSelectionModel(rgroupId)));
    }

    private ListSelectionModel createListSelectionModel(int rgroupId) {
        ResetableListSelectionModel model = new ResetableListSelectionModel();
        model.addListSelectionListener(e -> onListSelectionChange(e, rgroupId));
        model.addListSelectionResetListener(() -> onListSelectionReset(model));
        return model;
    }

    public GuiFragmentModel getFragmentModel() {
        return fragModel;
    }

    public TreeSelectionModel getTreeSelectionModel() {
        return treeSelectionModel;
    }

    public ListSelectionModel getListSelectionModel(int rgroupId) {
        // Gives null for an id with no model, so getSelectedFragments and selectFragments need an
        // id present in the model.
        return listSelectionModels.get(rgroupId);
    }

    public boolean isSingleRgroupSelection() {
        return getExplicitlySelectedRgroupIds().size() == 1;
    }

    public boolean isScaffoldSelection() {
        TreePath[] paths = treeSelectionModel.getSelectionPaths();
        return paths.length == 1 && isScaffoldPath(paths[0]);
    }

    private boolean isScaffoldPath(TreePath path) {
        // Only the root path, the scaffold, has a single component.
        return path.getPathCount() == 1;
    }

    public boolean isOverviewMode() {
        TreePath[] paths = treeSelectionModel.getSelectionPaths();
        return paths.length == 0 || (paths.length == 1 && isScaffoldPath(paths[0]));
    }

    public Set<Integer> getSelectedRgroupIds() {
        // With nothing selected or only the scaffold selected, every group in the model counts as
        // selected.
        return isOverviewMode() ? FragmentModelUtils.collectAllRgroupIds(fragModel) : getExplicitlySelectedRgroupIds();
    }

    public Set<Integer> getExplicitlySelectedRgroupIds() {
        TreePath[] paths = treeSelectionModel.getSelectionPaths();
        return Arrays.stream(paths)
                .filter(path -> !isScaffoldPath(path))
                .map(path -> getLastNode(path).getRgroupId())
                .collect(Collectors.toSet());
    }

    public Set<Integer> getSelectedTopLevelRgroupIds() {
        return Arrays.stream(treeSelectionModel.getSelectionPaths())
                .filter(path -> !isScaffoldPath(path))
                .map(path -> ((MarkushTreeNode) path.getPathComponent(1)).getRgroupId())
                .collect(Collectors.toSet());
    }

    public int[] getSelectedFragments(int rgroupId) {
        ListSelectionModel sm = getListSelectionModel(rgroupId);
        // Example: selected indices {2, 5} give the range 2..5, filtered to [2, 5]; an empty
        // selection has min and max of -1, and -1 is not selected, so the result is empty.
        return IntStream.rangeClosed(sm.getMinSelectionIndex(), sm.getMaxSelectionIndex())
                .filter(sm::isSelectedIndex)
                .toArray();
    }

    public void selectScaffold() {
        TreePath scaffoldPath = new TreePath(fragModel.getTreeModel().getRoot());
        treeSelectionModel.setSelectionPath(scaffoldPath);
    }

    public void selectFragments(int rgroupId, int index0, int index1) {
        ListSelectionModel sm = listSelectionModels.get(rgroupId);
        // A reversed interval such as (3, 2) is treated as a request to select nothing.
        if (index1 >= index0) {
            sm.setSelectionInterval(index0, index1);
        } else {
            sm.clearSelection();
        }
    }

    public void clearFragmentSelections() {
        listSelectionModels.values().forEach(ListSelectionModel::clearSelection);
    }

    private void clearFragmentSelections(Set<Integer> rgroupIds) {
        clearFragmentSelections(rgroupIds.stream().map(listSelectionModels::get));
    }

    private void clearFragmentSelections(Stream<ListSelectionModel> listSelectionModels) {
        listSelectionModels.filter(sm -> !sm.isSelectionEmpty()).forEach(ListSelectionModel::clearSelection);
    }

    public void setSelection(Map<Integer, Set<Integer>> selectionMap) {
        // Picks every tree path whose last node belongs to a key of the map, in getAllPaths order
        // before the reversal below.
        TreePath[] pathArray = fragModel.getTreeModel().getAllPaths().stream()
                .filter(e -> selectionMap.containsKey(getLastNode(e).getRgroupId()))
                .toArray(TreePath[]::new);
        ArrayUtils.reverse(pathArray);
        adjustSelection(() -> {
            treeSelectionModel.setSelectionPaths(pathArray);
            // Taking the group set here, with the tree listener silenced, makes the next tree
            // change diff against this selection.
            lastSelectedRgroupIds = getSelectedRgroupIds();
            listSelectionModels.values().forEach(ListSelectionModel::clearSelection);
            selectionMap.forEach(this::addFragmentsToSelection);
        });
        // A single combined event stands in for the per-change events that the flag suppressed.
        fragModel.fireModelEvent(new CombinedFragmentModelSelectionEvent(fragModel, selectionMap.keySet()));
    }

    private void addFragmentsToSelection(int rgroupId, Collection<Integer> indices) {
        // -1 is the id that selectNextRgroup treats as the scaffold; it has no list model, so it
        // is skipped.
        if (rgroupId != -1) {
            ListSelectionModel sm = listSelectionModels.get(rgroupId);
            indices.forEach(i -> sm.addSelectionInterval(i, i));
        }
    }

    public void selectNextRgroup(int rgroupId) {
        if (rgroupId == -1) {
            treeSelectionModel.setSelectionPath(fragModel.getTreeModel().getRootPath());
            return;
        }

        TreePath[] selectedPaths = treeSelectionModel.getSelectionPaths();
        MarkushTreeNode selectedNode;
        // When the single selected node already belongs to the group, the search starts after it,
        // so repeated calls cycle through the group's occurrences; otherwise it starts from the
        // root.
        if (selectedPaths.length == 1 && getLastNode(selectedPaths[0]).getRgroupId() == rgroupId) {
            selectedNode = getLastNode(selectedPaths[0]);
        } else {
            selectedNode = fragModel.getTreeModel().getRoot();
        }

        TreePath pathToSelect = getReorderedPaths(selectedNode).stream()
                .filter(e -> getLastNode(e).getRgroupId() == rgroupId)
                .findFirst()
                .get();
        treeSelectionModel.setSelectionPath(pathToSelect);
    }

    private List<TreePath> getReorderedPaths(MarkushTreeNode selectedNode) {
        List<TreePath> allPaths = fragModel.getTreeModel().getAllPaths();
        Optional<TreePath> startPath = allPaths.stream()
                .filter(e -> getLastNode(e) == selectedNode)
                .findFirst();
        // When no path ends at the node, indexOf(null) gives -1 and the rotation below returns all
        // paths in their original order.
        int startIndex = allPaths.indexOf(startPath.orElse(null));
        List<TreePath> list = new ArrayList<>();
        // Example: paths [P0, P1, P2, P3] with start index 1 give [P2, P3, P0, P1], so the
        // selected node's path comes last and is found only if no other path matches.
        list.addAll(allPaths.subList(startIndex + 1, allPaths.size()));
        list.addAll(allPaths.subList(0, startIndex + 1));
        return list;
    }

    private static MarkushTreeNode getLastNode(TreePath path) {
        return (MarkushTreeNode) path.getLastPathComponent();
    }

    public List<String> getSelectionReferences() {
        List<String> result = new ArrayList<>();
        // The scaffold's reference is added only when the scaffold alone is selected.
        if (isScaffoldSelection()) {
            String ref = DocumentReferenceUtils.getReferenceProperty(fragModel.getScaffold());
            if (ref != null) {
                result.add(ref);
            }
        }
        Set<Integer> explicitlySelected = getExplicitlySelectedRgroupIds();
        for (int rgroupId : getSelectedRgroupIds()) {
            int[] selection = getSelectedFragments(rgroupId);
            IntStream selectionStream;
            // An explicitly selected group with no fragment selection contributes all its
            // fragments; in overview mode no group is explicit, so such a group contributes none.
            if (selection.length == 0 && explicitlySelected.contains(rgroupId)) {
                selectionStream = IntStream.range(0, fragModel.getFragmentCount(rgroupId));
            } else {
                selectionStream = Arrays.stream(selection);
            }
            List<Molecule> fragments = fragModel.getFragments(rgroupId);
            selectionStream.mapToObj(fragments::get)
                    .map(DocumentReferenceUtils::getReferenceProperty)
                    .filter(Objects::nonNull)
                    .forEachOrdered(result::add);
        }
        return result;
    }
}

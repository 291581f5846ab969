/*
 * Keeps the tree selection for a `MarkushTreeModel` and turns the selected paths into sets of
 * R-group IDs. A path with one component is the root, which holds the scaffold. Longer paths end
 * in R-group nodes. Every selection change calls `fragModel.fireSelectionEvent`, so the selection
 * listeners registered on `GuiFragmentModel` run.
 */
package com.beldetia.markush.ijc.model;

import com.beldetia.markush.model.FragmentModelUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** @deprecated */
@Deprecated
public class FragmentSelectionModel {
    private final GuiFragmentModel fragModel;
    private final TreeSelectionModel treeSelectionModel;

    /**
     * `GuiFragmentModel` calls this package-private constructor while its own constructor is still
     * running, before its tree model is assigned.
     */
    FragmentSelectionModel(GuiFragmentModel fragModel) {
        treeSelectionModel = new DefaultTreeSelectionModel();
        this.fragModel = fragModel;
        treeSelectionModel.addTreeSelectionListener(e -> fragModel.fireSelectionEvent());
    }

    public TreeSelectionModel getTreeSelectionModel() {
        return treeSelectionModel;
    }

    /**
     * Counts distinct IDs, so two selected paths ending in the same R-group count as one.
     */
    public boolean isSingleRgroupSelection() {
        return getExplicitlySelectedRgroupIds().size() == 1;
    }

    private boolean isScaffoldPath(TreePath path) {
        return path.getPathCount() == 1;
    }

    public boolean isOverviewMode() {
        TreePath[] paths = treeSelectionModel.getSelectionPaths();
        // Overview mode means nothing is selected or only the scaffold is. For example, selecting
        // the scaffold plus R1 leaves overview mode.
        return paths.length == 0 || (paths.length == 1 && isScaffoldPath(paths[0]));
    }

    public Set<Integer> getSelectedRgroupIds() {
        // In overview mode every R-group ID in the model counts as selected, not just the explicit
        // ones.
        return isOverviewMode()
                ? FragmentModelUtils.collectAllRgroupIds(fragModel)
                : getExplicitlySelectedRgroupIds();
    }

    public Set<Integer> getExplicitlySelectedRgroupIds() {
        TreePath[] paths = treeSelectionModel.getSelectionPaths();
        return Arrays.stream(paths)
                .filter(p -> !isScaffoldPath(p))
                .map(p -> getLastNode(p).getRgroupId())
                .collect(Collectors.toSet());
    }

    /**
     * Component 1 of each path is a direct child of the root. For a path root→R1→R2 this yields 1,
     * while `getExplicitlySelectedRgroupIds` yields 2.
     */
    public Set<Integer> getSelectedTopLevelRgroupIds() {
        return Arrays.stream(treeSelectionModel.getSelectionPaths())
                .filter(p -> !isScaffoldPath(p))
                .map(p -> ((MarkushTreeNode) p.getPathComponent(1)).getRgroupId())
                .collect(Collectors.toSet());
    }

    public void selectScaffold() {
        // Builds the path from the root object alone and replaces the whole selection with it,
        // which enters overview mode.
        TreePath scaffoldPath = new TreePath(fragModel.getTreeModel().getRoot());
        treeSelectionModel.setSelectionPath(scaffoldPath);
    }

    private static MarkushTreeNode getLastNode(TreePath path) {
        return (MarkushTreeNode) path.getLastPathComponent();
    }
}

/*
 * Builds a Swing tree of the Markush structure from a GuiFragmentModel and keeps it in step with
 * that model. The root node holds the scaffold, and each node's children are the R-groups its own
 * R-group references in the current claim. R-groups that nothing references are appended under the
 * root and flagged as unused. On a structural change event the model saves the view state through
 * a callback, rebuilds the affected subtrees, maps the old paths onto the new nodes by their chain
 * of R-group ids, and restores the state. A hit coloring change only refreshes each node's
 * molecule.
 */
package com.beldetia.markush.gui.editor.model;

import com.beldetia.markush.gui.editor.model.events.FragmentModelChangeEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.gui.editor.model.events.HitColoringChangeEvent;
import com.beldetia.markush.gui.editor.model.events.RgroupChangeEvent;
import com.beldetia.markush.util.ClaimUtils;
import com.beldetia.markush.util.FragmentModelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class MarkushTreeModel extends DefaultTreeModel {

    private final GuiFragmentModel fragModel;
    /**
     * The defaults save an empty state and restore nothing, so a model with no callbacks installed
     * still rebuilds but the view loses its selection and expansion.
     */
    private MarkushTreeState.SaveAction saveStateCallback = () -> MarkushTreeState.EMPTY;
    private MarkushTreeState.RestoreAction restoreStateCallback = (state) -> {
    };

    /**
     * Starts empty, so the first call in the constructor counts as a change whenever any R-group
     * is unused.
     */
    private Set<Integer> unusedRgroups = Collections.emptySet();

    /**
     * The unused set must be computed before createChildren, because createChildren reads it when
     * it fills the root.
     */
    public MarkushTreeModel(GuiFragmentModel fragModel) {
        super(createRoot(fragModel));
        this.fragModel = fragModel;
        fragModel.addListener(this::onFragmentModelChange);
        updateUnusedRgroups();
        createChildren(getRoot());
    }

    public void setSaveStateCallback(MarkushTreeState.SaveAction callback) {
        saveStateCallback = callback;
    }

    public void setRestoreStateCallback(MarkushTreeState.RestoreAction callback) {
        restoreStateCallback = callback;
    }

    @Override
    public MarkushTreeNode getRoot() {
        return (MarkushTreeNode) super.getRoot();
    }

    public TreePath getRootPath() {
        return new TreePath(getRoot().getPath());
    }

    /**
     * Preorder traversal, so the root comes first and every parent comes before its children.
     */
    public List<TreePath> getAllPaths() {
        List<TreePath> paths = new ArrayList<>();
        Enumeration<?> enumeration = getRoot().preorderEnumeration();
        while (enumeration.hasMoreElements()) {
            MarkushTreeNode node = (MarkushTreeNode) enumeration.nextElement();
            paths.add(new TreePath(node.getPath()));
        }
        return paths;
    }

    private static TreeNode createRoot(GuiFragmentModel fragModel) {
        return new MarkushTreeNode(fragModel);
    }

    /**
     * The state is saved before rebuilding because the old TreePaths point at node objects that
     * are about to be detached. For bridge changes and other change events the id stays -1, which
     * matches the root and so regenerates the whole tree.
     */
    private void onFragmentModelChange(FragmentModelEvent e) {
        if (e instanceof FragmentModelChangeEvent) {
            MarkushTreeState state = saveStateCallback.save();

            int changedRgroup = -1;
            if (e instanceof RgroupChangeEvent && !((RgroupChangeEvent) e).isBridgeChange()) {
                changedRgroup = ((RgroupChangeEvent) e).getRgroupId();
            }

            updateNodes(changedRgroup);

            MarkushTreeState convertedState = convertState(state);
            restoreStateCallback.restore(convertedState);
        }

        // This check is independent of the one above, so structure and expansion stay as they are
        // while the molecules are refreshed.
        if (e instanceof HitColoringChangeEvent) {
            updateMolecules(getRoot());
        }
    }

    /**
     * Recomputes the molecule of every node in preorder and fires nodeChanged for each one, so
     * renderers repaint without the tree collapsing.
     */
    private void updateMolecules(MarkushTreeNode node) {
        node.update();
        nodeChanged(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            updateMolecules((MarkushTreeNode) node.getChildAt(i));
        }
    }

    /**
     * Updates the set of unused R-groups.
     * @return whether any unused flag has been changed
     */
    private boolean updateUnusedRgroups() {
        // Takes all ids in the model and removes the referenced ones. For example, ids {1,2,3}
        // with {1,3} referenced leave {2}. The field is replaced only when the result differs.
        Set<Integer> unusedRgroups = new HashSet<>(fragModel.getRgroupIds());
        unusedRgroups.removeAll(collectReferencedRgroupIds());
        if (!unusedRgroups.equals(this.unusedRgroups)) {
            this.unusedRgroups = unusedRgroups;
            return true;
        } else {
            return false;
        }
    }

    private Set<Integer> collectReferencedRgroupIds() {
        return FragmentModelUtils.collectReferencedRgroupIds(fragModel, this.fragModel);
    }

    private void updateNodes(int rgroupId) {
        if (updateUnusedRgroups()) {
            // Additional nodes representing newly unused R-groups may have been created
            updateNodes(getRoot(), -1);
        } else {
            // Only regenerates subtree of a node of the specified R-group
            updateNodes(getRoot(), rgroupId);
        }
    }

    /**
     * Every node whose id matches has its subtree discarded and regenerated, with
     * nodeStructureChanged telling the listeners. The search does not descend below a match, since
     * that subtree is rebuilt anyway.
     */
    private void updateNodes(MarkushTreeNode node, int rgroupId) {
        if (node.getRgroupId() == rgroupId) {
            node.removeAllChildren();
            node.update();
            createChildren(node);
            nodeStructureChanged(node);
        } else {
            for (int i = 0; i < node.getChildCount(); i++) {
                updateNodes((MarkushTreeNode) node.getChildAt(i), rgroupId);
            }
        }
    }

    private void createChildren(MarkushTreeNode node) {

        // Stops at a node whose R-group already appears among its ancestors, so cyclic references
        // end as a leaf instead of recursing without end.
        if (node.isRecursive()) {
            return;
        }

        // When the current claim has no id, null is passed.
        Set<Integer> rgroupSet = ClaimUtils.collectReferencedRgroupIds(fragModel, node.getRgroupId(),
                fragModel.getCurrentClaim().getClaimId().orElse(null));

        List<MarkushTreeNode> nodeList = new ArrayList<>();

        // Add regular child R-groups
        for (int rgroupId : fragModel.collectDisplaySortedRgroupIds()) {
            if (rgroupSet.contains(rgroupId)) {
                nodeList.add(new MarkushTreeNode(fragModel, rgroupId, false));
            }
        }

        // Add unused R-groups to the root node
        if (node.isRoot() && !unusedRgroups.isEmpty()) {
            for (int rgroupId : fragModel.collectDisplaySortedRgroupIds()) {
                if (unusedRgroups.contains(rgroupId)) {
                    // Unused nodes also get their own children through the loop below, so R-groups
                    // they reference are shown beneath them.
                    nodeList.add(new MarkushTreeNode(fragModel, rgroupId, true));
                }
            }
        }

        for (MarkushTreeNode child : nodeList) {
            node.add(child);
            createChildren(child);
        }
    }

    private MarkushTreeState convertState(MarkushTreeState state) {
        List<TreePath> openedPaths = convertPaths(state.getOpenedPaths());
        List<TreePath> selectedPaths = convertPaths(state.getSelectedPaths());
        return new MarkushTreeState(openedPaths, selectedPaths);
    }

    /**
     * Paths that have no counterpart in the new tree are dropped, so the restored state can be
     * smaller than the saved one.
     */
    private List<TreePath> convertPaths(List<TreePath> paths) {
        return paths.stream()
                .map(this::findCorrespondingPath)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * The walk starts at index 1 because the new root always stands in for the old one. Each later
     * step picks the child with the same R-group id. For example, old root→R1→R2 maps to the
     * root's child R1, then that node's child R2, or to null if R1 no longer references R2.
     */
    private TreePath findCorrespondingPath(TreePath oldPath) {
        if (oldPath == null) {
            return null;
        }

        MarkushTreeNode node = getRoot();
        for (int i = 1; i < oldPath.getPathCount(); i++) {
            MarkushTreeNode oldNode = (MarkushTreeNode) oldPath.getPathComponent(i);
            node = findChild(node, oldNode.getRgroupId());
            if (node == null) {
                return null;
            }
        }
        return new TreePath(node.getPath());
    }

    /**
     * Returns the first match in child order, or null if none matches.
     */
    private MarkushTreeNode findChild(MarkushTreeNode node, int rgroupId) {
        for (int i = 0; i < node.getChildCount(); i++) {
            MarkushTreeNode child = (MarkushTreeNode) node.getChildAt(i);
            if (child.getRgroupId() == rgroupId) {
                return child;
            }
        }
        return null;
    }
}

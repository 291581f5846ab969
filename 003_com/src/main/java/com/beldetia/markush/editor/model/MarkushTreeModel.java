/*
 * Presents the R-group reference structure of a GuiFragmentModel as a Swing tree. The root node
 * stands for the whole fragment model. Each node's children are the R-groups it references in the
 * current claim, in display order, and the root also lists R-groups that nothing references. On a
 * structural change event, the view state is saved through a callback, the affected subtrees are
 * rebuilt, old paths are mapped onto the new nodes by R-group id, and the state is restored. A
 * hit-coloring event only refreshes every node in place.
 */
package com.beldetia.markush.editor.model;

import com.beldetia.markush.editor.model.events.FragmentModelChangeEvent;
import com.beldetia.markush.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.editor.model.events.HitColoringChangeEvent;
import com.beldetia.markush.editor.model.events.RgroupChangeEvent;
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
     * The no-op defaults let the model work before a view installs real callbacks.
     */
    private MarkushTreeState.SaveAction saveStateCallback = () -> MarkushTreeState.EMPTY;

    private MarkushTreeState.RestoreAction restoreStateCallback = state -> {};

    /**
     * Starts empty so that the first updateUnusedRgroups call in the constructor fills it.
     */
    private Set<Integer> unusedRgroups = Collections.emptySet();

    /**
     * The unused set must be computed before createChildren, since the root's extra children come
     * from it.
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
     * Preorder traversal, so the root's path is first.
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
     * State is saved before nodes are replaced, because the saved TreePaths point at the old node
     * objects; convertState then maps them by R-group id. A change event other than
     * RgroupChangeEvent passes -1, the same value used when the unused set changes.
     */
    private void onFragmentModelChange(FragmentModelEvent e) {
        if (e instanceof FragmentModelChangeEvent) {
            MarkushTreeState state = saveStateCallback.save();
            int changedRgroup = e instanceof RgroupChangeEvent
                    ? ((RgroupChangeEvent) e).getRgroupId() : -1;
            updateNodes(changedRgroup);
            MarkushTreeState convertedState = convertState(state);
            restoreStateCallback.restore(convertedState);
        }
        if (e instanceof HitColoringChangeEvent) {
            updateMolecules(getRoot());
        }
    }

    private void updateMolecules(MarkushTreeNode node) {
        node.update();
        nodeChanged(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            updateMolecules((MarkushTreeNode) node.getChildAt(i));
        }
    }

    /**
     * Returns true only when the computed set differs from the stored one, so callers can tell
     * whether the root's extra children need rebuilding.
     */
    private boolean updateUnusedRgroups() {
        Set<Integer> unusedRgroups = new HashSet<>(fragModel.getRgroupIds());
        unusedRgroups.removeAll(collectReferencedRgroupIds());
        if (!unusedRgroups.equals(this.unusedRgroups)) {
            this.unusedRgroups = unusedRgroups;
            return true;
        }
        return false;
    }

    private Set<Integer> collectReferencedRgroupIds() {
        return FragmentModelUtils.collectReferencedRgroupIds(fragModel, fragModel);
    }

    /**
     * A change in unused R-groups alters the root's children, so -1 is passed instead of the
     * changed R-group id.
     */
    private void updateNodes(int rgroupId) {
        if (updateUnusedRgroups()) {
            updateNodes(getRoot(), -1);
        } else {
            updateNodes(getRoot(), rgroupId);
        }
    }

    /**
     * A matching node is rebuilt as a whole, including its subtree, and descent stops there.
     * Search continues through siblings, so every branch holding the same id is rebuilt, each with
     * its own nodeStructureChanged.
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

    /**
     * Nodes reporting isRecursive get no children, which ends the recursion at them. Children are
     * the R-groups referenced from this node under the current claim, or with null when no claim
     * id is present. On the root, unused R-groups follow them, flagged true.
     */
    private void createChildren(MarkushTreeNode node) {
        if (node.isRecursive()) {
            return;
        }

        Set<Integer> rgroupSet = ClaimUtils.collectReferencedRgroupIds(fragModel, node.getRgroupId(),
                fragModel.getCurrentClaim().getClaimId().orElse(null));

        List<MarkushTreeNode> nodeList = new ArrayList<>();

        for (int rgroupId : fragModel.collectDisplaySortedRgroupIds()) {
            if (rgroupSet.contains(rgroupId)) {
                nodeList.add(new MarkushTreeNode(fragModel, rgroupId, false));
            }
        }

        if (node.isRoot() && !unusedRgroups.isEmpty()) {
            for (int rgroupId : fragModel.collectDisplaySortedRgroupIds()) {
                if (unusedRgroups.contains(rgroupId)) {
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

    private List<TreePath> convertPaths(List<TreePath> paths) {
        return paths.stream()
                .map(this::findCorrespondingPath)
                .filter((Objects::nonNull))
                .collect(Collectors.toList());
    }

    /**
     * Starts at index 1 to skip the root and follows one child per level by R-group id. For an old
     * path root → R1 → R2, it finds the child with R1's id, then R2's id under it. If any level is
     * missing it returns null, and convertPaths drops that path.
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
     * Returns the first child with the given id, or null when none matches.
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

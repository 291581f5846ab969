/*
 * Presents the claim hierarchy of a GuiFragmentModel as Swing tree models: a deep view that nests
 * claims under their parents and a flat view that lists every claim at one level, both under a
 * hidden sentinel root. Every view created here shares this object's listener lists, so one
 * fireModelChangedEvent refreshes all of them. The followed fragment model's events are forwarded
 * through a single registered listener, and MarkushChangeEvents among them trigger that refresh.
 */
package com.beldetia.markush.gui.editor.model;

import com.beldetia.markush.gui.editor.model.events.MarkushChangeEvent;
import com.beldetia.markush.model.ClaimId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public final class ClaimTreeModel {

    /**
     * Sentinel root for every view; it is never a ClaimId, so the child lookups tell it apart from
     * claims by identity.
     */
    private static final Object INVISIBLE_TREE_MODEL_ROOT = new Object();

    /**
     * Common prefix of every path built by getTreePathToClaim, because the views' root is the
     * sentinel.
     */
    private static final TreePath PATH_TO_INVISIBLE_TREE_MODEL_ROOT =
            new TreePath(INVISIBLE_TREE_MODEL_ROOT);

    /**
     * Shared by all DeepTreeModel and FlatTreeModel instances, so the views are notified together
     * rather than each by its own model.
     */
    private final List<TreeModelListener> treeModelListeners = new ArrayList<>();

    private final List<Runnable> simpleListeners = new ArrayList<>();

    private final List<FragmentModelListener> fragModelListeners = new ArrayList<>();

    // Forwards events of the followed fragment model to the listeners of this model
    private final FragmentModelListener registeredFragModelListener =
            e -> fragModelListeners.forEach(x -> x.modelChanged(e));

    private GuiFragmentModel fragmentModel;

    public ClaimTreeModel() {
        // Built-in first listener: a MarkushChangeEvent rebuilds the whole tree, while other event
        // types are only passed on to the added listeners.
        fragModelListeners.add(e -> {
            if (e instanceof MarkushChangeEvent) {
                fireModelChangedEvent();
            }
        });
    }

    public Optional<GuiFragmentModel> getFragmentModel() {
        return Optional.ofNullable(fragmentModel);
    }

    /**
     * Passing the same instance returns at once without firing. With followModelChanges false the
     * model is shown but its events are not forwarded, so views refresh only through explicit
     * fireModelChangedEvent calls.
     */
    public void setFragmentModel(GuiFragmentModel newModel, boolean followModelChanges) {
        if (fragmentModel == newModel) return;

        if (fragmentModel != null) {
            fragmentModel.removeListener(registeredFragModelListener);
        }

        fragmentModel = newModel;

        if (fragmentModel != null && followModelChanges) {
            fragmentModel.addListener(registeredFragModelListener);
        }

        // Fires even when the new model is null, so the views reload and show an empty tree.
        fireModelChangedEvent();
    }

    public TreeModel createDeepTreeModel() {
        return new DeepTreeModel();
    }

    public TreeModel createFlatTreeModel() {
        return new FlatTreeModel();
    }

    /**
     * Returns null when there is no model or the claim is unknown. Non-flattened paths are built
     * by recursing up the parent chain, e.g. claim C under B under root claim A gives [sentinel,
     * A, B, C]; flattened gives [sentinel, C].
     */
    public TreePath getTreePathToClaim(ClaimId claimId, boolean flattened) {
        if (fragmentModel == null || !fragmentModel.containsClaim(claimId)) return null;

        TreePath parent = flattened || fragmentModel.isRootClaim(claimId)
            ? PATH_TO_INVISIBLE_TREE_MODEL_ROOT
            : getTreePathToClaim(fragmentModel.getParentClaim(claimId), false);

        return new TreePathImpl(parent, claimId);
    }

    public void fireModelChangedEvent() {
        // The event path holds only the sentinel, so listeners treat the entire tree as changed
        // rather than one subtree.
        TreeModelEvent event = new TreeModelEvent(
                INVISIBLE_TREE_MODEL_ROOT, new Object[]{INVISIBLE_TREE_MODEL_ROOT});
        treeModelListeners.forEach(e -> e.treeStructureChanged(event));
        simpleListeners.forEach(Runnable::run);
    }

    public void addSimpleListener(Runnable listener) {
        simpleListeners.add(listener);
    }

    public void removeSimpleListener(Runnable listener) {
        simpleListeners.remove(listener);
    }

    public void addFragmentModelListener(FragmentModelListener listener) {
        fragModelListeners.add(listener);
    }

    public void removeFragmentModelListener(FragmentModelListener listener) {
        fragModelListeners.remove(listener);
    }

    private class DeepTreeModel extends BaseTreeModel {

        @Override
        protected List<ClaimId> getChildrenInTreeModel(Object parent) {
            // Checked first because getRootClaimId is only called when at least one claim exists.
            if (fragmentModel == null || fragmentModel.hasNoClaims()) {
                return Collections.emptyList();
            }
            // The sentinel has exactly one child, the root claim; any other node is assumed to be
            // a ClaimId.
            return parent == INVISIBLE_TREE_MODEL_ROOT
                    ? Collections.singletonList(fragmentModel.getRootClaimId())
                    : fragmentModel.getChildClaims((ClaimId) parent);
        }
    }

    private class FlatTreeModel extends BaseTreeModel {

        @Override
        protected List<ClaimId> getChildrenInTreeModel(Object parent) {
            // Only the sentinel has children, so every claim is a leaf here.
            return fragmentModel == null || parent != INVISIBLE_TREE_MODEL_ROOT
                    ? Collections.emptyList()
                    : fragmentModel.getClaimIdList();
        }
    }

    private abstract class BaseTreeModel implements TreeModel {

        /**
         * Recomputed on every call with no caching, so counts, children and indices always reflect
         * the current fragment model.
         */
        protected abstract List<ClaimId> getChildrenInTreeModel(Object parent);

        @Override
        public Object getRoot() {
            return INVISIBLE_TREE_MODEL_ROOT;
        }

        @Override
        public int getChildCount(Object parent) {
            return getChildrenInTreeModel(parent).size();
        }

        @Override
        public boolean isLeaf(Object node) {
            return getChildCount(node) == 0;
        }

        @Override
        public Object getChild(Object parent, int index) {
            // Throws IndexOutOfBoundsException when the index is outside the current children.
            return getChildrenInTreeModel(parent).get(index);
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            // Yields -1 when the child is not among the parent's current children.
            return getChildrenInTreeModel(parent).indexOf(child);
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            // The views are read-only; cell edits are rejected.
            throw new UnsupportedOperationException();
        }

        @Override
        public void addTreeModelListener(TreeModelListener listener) {
            treeModelListeners.add(listener);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener listener) {
            treeModelListeners.remove(listener);
        }
    }

    /**
     * Needed only to reach TreePath's protected parent-plus-last-component constructor.
     */
    private static class TreePathImpl extends TreePath {

        TreePathImpl(TreePath parent, ClaimId claimId) {
            super(parent, claimId);
        }
    }
}

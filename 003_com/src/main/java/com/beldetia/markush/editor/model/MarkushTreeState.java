package com.beldetia.markush.editor.model;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * Object representing a state of a {@link MarkushTreeModel}.
 * 
 * The state consists of a list of {@link TreePath} representing opened nodes and a list of {@link TreePath} representing selected nodes.
 */
public class MarkushTreeState {

    /**
     * Shared instance whose lists are immutable. Adding to them throws.
     */
    public static final MarkushTreeState EMPTY = new MarkushTreeState(Collections.emptyList(), Collections.emptyList());
    
    private final List<TreePath> openedPaths;
    private final List<TreePath> selectedPaths;

    /**
     * The lists are kept without copying, so later changes by the caller show through this state.
     */
    public MarkushTreeState(List<TreePath> openedPaths, List<TreePath> selectedPaths) {
        this.openedPaths = openedPaths;
        this.selectedPaths = selectedPaths;
    }

    public List<TreePath> getOpenedPaths() {
        return openedPaths;
    }

    public List<TreePath> getSelectedPaths() {
        return selectedPaths;
    }    

    /**
     * Function that saves the current state of a {@link MarkushTreeModel}.
     */
    @FunctionalInterface
    public interface SaveAction {
        /**
         * Method executed when saving the current state of a {@link MarkushTreeModel}.
         * 
         * @return A {@link MarkushTreeState} object representing the current state of the model.
         */
        public MarkushTreeState save();
    }

    /**
     * Function that restores the state of a {@link MarkushTreeModel}.
     */
    @FunctionalInterface
    public interface RestoreAction {
        /**
         * Method executed when restoring the state of the {@link MarkushTreeModel}.
         *
         * @param state the state to be restored.
         */
        public void restore(MarkushTreeState state);
    }    
}

package com.beldetia.markush.gui.editor.model;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * A snapshot of the expanded and selected tree paths. The lists are stored as given, not copied.
 */
public class MarkushTreeState {

    /**
     * A shared instance with immutable empty lists, so callers must not add to its lists.
     */
    public static final MarkushTreeState EMPTY = new MarkushTreeState(
            Collections.emptyList(), Collections.emptyList());

    private final List<TreePath> openedPaths;
    private final List<TreePath> selectedPaths;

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
     * Saves the current state (selection and collapse/expand states) of a tree editor.
     */
    @FunctionalInterface
    public interface SaveAction {

        /**
         * Saves the current state (selection and collapse/expand states) of a tree editor.
         * @return the current state of a tree editor
         */
        MarkushTreeState save();
    }

    /**
     * Restores the state (selection and collapse/expand states) of a tree editor.
     */
    @FunctionalInterface
    public interface RestoreAction {

        /**
         * Restores the state (selection and collapse/expand states) of a tree editor.
         * @param state a {@link MarkushTreeState} instance to be restored
         */
        void restore(MarkushTreeState state);
    }
}

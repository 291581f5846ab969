/*
 * Undoable edit of the whole Markush structure, holding the molecules from before and after; undo
 * and redo each pass one of them back to setMarkush.
 */
package com.beldetia.markush.editor.model.events;

import beldetia.struc.Molecule;

import com.beldetia.markush.editor.model.GuiFragmentModel;

/**
 * Event triggered by the {@link GuiFragmentModel} when the current scaffold is edited.
 */
public class MarkushChangeEvent extends FragmentModelActualChangeEvent implements ClaimSelectionEvent {

    private final Molecule oldMol;
    private final Molecule newMol;
    
    public MarkushChangeEvent(GuiFragmentModel model, Molecule oldMol, Molecule newMol) {
        super(model);
        this.oldMol = oldMol;
        this.newMol = newMol;
    }

    @Override
    public void redo() {
        // The AbstractUndoableEdit check runs first and throws if the edit is not in an undone
        // state, so the model stays untouched.
        super.redo();
        fragModel.setMarkush(newMol);
    }

    @Override
    public void undo() {
        super.undo();
        fragModel.setMarkush(oldMol);
    }
            
}

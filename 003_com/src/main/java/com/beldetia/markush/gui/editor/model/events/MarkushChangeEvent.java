/*
 * Undoable replacement of the model's Markush molecule that also counts as a claim selection
 * event. Redo sets the new molecule and undo the old one, each after AbstractUndoableEdit checks
 * that the step is allowed.
 */
package com.beldetia.markush.gui.editor.model.events;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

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
        super.redo();
        fragModel.setMarkush(newMol);
    }

    @Override
    public void undo() {
        super.undo();
        fragModel.setMarkush(oldMol);
    }
}

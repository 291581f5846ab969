/*
 * Undoable replacement of the model's scaffold molecule: redo sets the new molecule and undo
 * restores the old one, each after AbstractUndoableEdit checks that the step is currently allowed.
 */
package com.beldetia.markush.gui.editor.model.events;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

public class ScaffoldChangeEvent extends FragmentModelActualChangeEvent {

    private final Molecule oldMol;
    private final Molecule newMol;


    public ScaffoldChangeEvent(GuiFragmentModel model, Molecule oldMol, Molecule newMol) {
        super(model);
        this.oldMol = oldMol;
        this.newMol = newMol;
    }


    @Override
    public void redo() {
        super.redo();
        fragModel.setScaffold(newMol);
    }

    @Override
    public void undo() {
        super.undo();
        fragModel.setScaffold(oldMol);
    }
}

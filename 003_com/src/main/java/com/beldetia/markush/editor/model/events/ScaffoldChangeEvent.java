/*
 * Undoable scaffold edit keeping the molecules from before and after, and passing one of them back
 * to setScaffold on undo or redo.
 */
package com.beldetia.markush.editor.model.events;

import beldetia.struc.Molecule;

import com.beldetia.markush.editor.model.GuiFragmentModel;

/**
 * Event triggered by the {@link GuiFragmentModel} whenever the scaffold changes.
 */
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
        // Runs first so an undo in the wrong state throws before the scaffold is replaced.
        super.undo();
        fragModel.setScaffold(oldMol);
    }    
        
}

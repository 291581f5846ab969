/*
 * Undoable change of the reference linked at one index. Redo and undo both call linkReference on
 * the source model, with the new reference or the original one.
 */
package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ReferenceChangeEvent extends StructureTableModelChangeEvent {
    private final int index;
    private final String origReference;
    private final String newReference;

    public ReferenceChangeEvent(StructureTableModel tableModel, int index, String reference) {
        super(tableModel);
        this.index = index;
        // The original is read from the model here, so the event has to be built before the
        // reference at that index is changed, or undo would restore the new value.
        this.origReference = tableModel.getReference(index);
        this.newReference = reference;
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        getSource().linkReference(index, origReference);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        getSource().linkReference(index, newReference);
    }
}

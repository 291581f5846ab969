/*
 * Undoable change of the reference linked at one index. Redo links the new reference, and undo
 * relinks the one the model held when the event was created. Both go through linkReference on the
 * source model.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableModel;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ReferenceChangeEvent extends StructureTableModelChangeEvent {
    private final int index;
    private final String origReference;
    private final String newReference;

    public ReferenceChangeEvent(StructureTableModel tableModel, int index, String reference) {
        super(tableModel);
        this.index = index;
        // The current reference is read from the model here, so the event must be built before
        // linkReference changes it; otherwise undo would restore the new value.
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

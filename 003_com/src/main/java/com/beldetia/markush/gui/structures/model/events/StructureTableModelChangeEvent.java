/*
 * Common base for the undoable model edits. As an AbstractUndoableEdit each one can go on a Swing
 * undo stack, and as a model event the same object reports its source model.
 */
package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;

import javax.swing.undo.AbstractUndoableEdit;

public abstract class StructureTableModelChangeEvent extends AbstractUndoableEdit implements StructureTableModelEvent {
    final StructureTableModel tableModel;

    public StructureTableModelChangeEvent(StructureTableModel structureTableModel) {
        this.tableModel = structureTableModel;
    }

    @Override
    public StructureTableModel getSource() {
        return tableModel;
    }
}

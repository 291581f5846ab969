/*
 * Base for the undoable model edits. It extends Swing's AbstractUndoableEdit, so subclass redo and
 * undo inherit its done-state checks. The package-private field holds the model that subclasses
 * change and that getSource returns.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableModel;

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

/*
 * Records one cell edit as an undoable step. The constructor keeps the row, the column and the
 * values before and after the edit. Redo writes the new value back through the model, and undo
 * writes the old one.
 */
package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;

public class CellChangeEvent extends StructureTableModelChangeEvent {
    private final int rowIndex;
    private final int columnIndex;
    private final Object oldValue;
    private final Object newValue;

    public CellChangeEvent(StructureTableModel orig, int row, int column, Object oldValue, Object newValue) {
        super(orig);
        rowIndex = row;
        columnIndex = column;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public void redo() {
        // Swing's AbstractUndoableEdit check runs first, so a redo that is out of order throws
        // CannotRedoException before the model is touched.
        super.redo();
        tableModel.setValueAt(newValue, rowIndex, columnIndex, false, null);
    }

    @Override
    public void undo() {
        super.undo();
        tableModel.setValueAt(oldValue, rowIndex, columnIndex, false, null);
    }
}

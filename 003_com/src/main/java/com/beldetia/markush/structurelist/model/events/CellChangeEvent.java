/*
 * Records one cell edit as an undoable step. The constructor stores the row, the column, and the
 * values before and after the edit. Redo and undo write the after or before value back through the
 * model's setValueAt. The base class's redo and undo run first, so its state checks apply before
 * the cell changes.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableModel;

public class CellChangeEvent extends StructureTableModelChangeEvent {
    private final int rowIndex;
    private final int columnIndex;
    private final Object oldValue;
    private final Object newValue;

    public CellChangeEvent(StructureTableModel orig, int row, int column, Object oldValue, Object newValue) {
        super(orig);
        this.rowIndex = row;
        this.columnIndex = column;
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
        super.redo();
        tableModel.setValueAt(newValue, rowIndex, columnIndex, false, null);
    }

    @Override
    public void undo() {
        super.undo();
        tableModel.setValueAt(oldValue, rowIndex, columnIndex, false, null);
    }
}

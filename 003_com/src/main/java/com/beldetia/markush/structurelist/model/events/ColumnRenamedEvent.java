/*
 * Undoable column rename. Redo renames the column from the old name to the new one, and undo
 * renames it back by swapping the two arguments.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableModel;

public class ColumnRenamedEvent extends ColumnChangeEvent {
    private final String from;
    private final String to;

    public ColumnRenamedEvent(StructureTableModel model, String from, String to) {
        super(model);
        this.from = from;
        this.to = to;
    }

    @Override
    public void redo() {
        super.redo();
        tableModel.renameColumn(from, to);
    }

    @Override
    public void undo() {
        super.undo();
        tableModel.renameColumn(to, from);
    }
}

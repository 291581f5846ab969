/*
 * Undoable column rename: redo renames from the first name to the second, and undo calls the same
 * model method with the two names swapped.
 */
package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;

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

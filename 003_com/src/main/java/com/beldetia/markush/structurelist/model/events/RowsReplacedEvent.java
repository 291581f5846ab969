/*
 * Undoable swap of the whole row set. Redo installs the rows captured after the change, and undo
 * installs the rows from before; both go through replaceRows.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.structurelist.model.StructureTableRow;

import java.util.List;

public class RowsReplacedEvent extends RowCountChangeEvent {
    private final List<StructureTableRow> oldRows;
    private final List<StructureTableRow> newRows;

    public RowsReplacedEvent(StructureTableModel tableModel, List<StructureTableRow> oldRows) {
        super(tableModel);
        this.oldRows = oldRows;
        // The model is snapshotted now, so the event must be built after the replacement; oldRows
        // comes from the caller.
        this.newRows = tableModel.cloneRows();
    }

    @Override
    public void redo() {
        super.redo();
        tableModel.replaceRows(newRows);
    }

    @Override
    public void undo() {
        super.undo();
        tableModel.replaceRows(oldRows);
    }
}

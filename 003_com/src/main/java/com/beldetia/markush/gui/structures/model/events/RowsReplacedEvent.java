/*
 * Undoable replacement of the whole row set. The caller passes the rows from before the change,
 * and the constructor clones the model's current rows as the new set, so the event must be built
 * after the replacement is applied. Redo and undo switch between the two lists.
 */
package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.model.StructureTableRow;

import java.util.List;

public class RowsReplacedEvent extends RowCountChangeEvent {
    private final List<StructureTableRow> oldRows;
    private final List<StructureTableRow> newRows;

    public RowsReplacedEvent(StructureTableModel tableModel, List<StructureTableRow> oldRows) {
        super(tableModel);
        this.oldRows = oldRows;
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

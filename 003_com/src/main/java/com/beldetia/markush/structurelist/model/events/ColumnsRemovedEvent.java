/*
 * Undoable removal of a block of columns starting at one position. It is the mirror of
 * ColumnsAddedEvent: redo removes the span, and undo puts the stored columns back.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableColumn;
import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.util.ListUtils;

import java.util.List;

public class ColumnsRemovedEvent extends ColumnChangeEvent {
    private final List<StructureTableColumn> removedColumns;
    private final int position;

    public ColumnsRemovedEvent(StructureTableModel model, List<StructureTableColumn> removedColumns, int position) {
        super(model);
        this.removedColumns = ListUtils.copyOf(removedColumns);
        this.position = position;
    }

    @Override
    public void redo() {
        super.redo();
        // The span end is position plus the count of removed columns, e.g. two columns at 4 give
        // removeColumns(4, 6).
        tableModel.removeColumns(position, position + removedColumns.size());
    }

    @Override
    public void undo() {
        super.undo();
        // Undo reinserts at the original position, so it relies on the model being in the state
        // this edit's redo left it in.
        tableModel.addColumnsWithValues(removedColumns, position);
    }
}

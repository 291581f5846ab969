/*
 * Undoable insertion of a block of columns at one position. Redo adds the stored columns through
 * addColumnsWithValues, and undo removes the same span through removeColumns.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableColumn;
import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.util.ListUtils;

import java.util.List;

public class ColumnsAddedEvent extends ColumnChangeEvent {
    private final List<StructureTableColumn> newColumns;
    private final int position;

    public ColumnsAddedEvent(StructureTableModel model, List<StructureTableColumn> newColumns, int position) {
        super(model);
        this.newColumns = ListUtils.copyOf(newColumns);
        this.position = position;
    }

    @Override
    public void redo() {
        super.redo();
        tableModel.addColumnsWithValues(newColumns, position);
    }

    @Override
    public void undo() {
        super.undo();
        // The span is worked out from the stored list's size; for three columns added at 2,
        // removeColumns gets 2 and 5.
        tableModel.removeColumns(position, position + newColumns.size());
    }
}

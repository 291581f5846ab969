/*
 * Undoable insertion of columns. It keeps the columns and their insert position. Redo adds those
 * columns with their values at that position, and undo removes the span of the same width starting
 * there.
 */
package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableColumn;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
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
        // The span ends at position plus the column count, so three columns added at 2 give
        // removeColumns(2, 5).
        tableModel.removeColumns(position, position + newColumns.size());
    }
}

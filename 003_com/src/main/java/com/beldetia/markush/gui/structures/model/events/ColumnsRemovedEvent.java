/*
 * Mirror of the column insertion edit: redo removes the span starting at the stored position, and
 * undo re-adds the kept columns with their values at that same position.
 */
package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableColumn;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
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
        // Two columns stored at position 4 give removeColumns(4, 6), the same span that undo fills
        // back.
        tableModel.removeColumns(position, position + removedColumns.size());
    }

    @Override
    public void undo() {
        super.undo();
        tableModel.addColumnsWithValues(removedColumns, position);
    }
}

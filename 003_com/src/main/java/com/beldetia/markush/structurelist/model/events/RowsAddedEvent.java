/*
 * Undoable insertion of consecutive rows. The constructor snapshots the added rows through
 * cloneRow. Redo inserts those rows again at the same index, and undo removes the index range they
 * occupy.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.structurelist.model.StructureTableRow;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public class RowsAddedEvent extends RowCountChangeEvent {
    private final int index;
    private final List<StructureTableRow> rows;

    public RowsAddedEvent(StructureTableModel tableModel, int index, int count) {
        super(tableModel);
        this.index = index;
        this.rows = new ArrayList<>();
        // The rows must already be in the model when this runs; index 4 and count 2 clones rows 4
        // and 5.
        for (int i = 0; i < count; i++) {
            rows.add(tableModel.cloneRow(index + i));
        }
    }

    @Override
    public void redo() {
        super.redo();
        tableModel.addRows(index, rows);
    }

    @Override
    public void undo() {
        super.undo();
        tableModel.removeRows(IntStream.range(index, index + rows.size()).toArray());
    }
}

/*
 * Undoable deletion of possibly scattered rows. The sorted indices and the rows cloned at those
 * indices are kept together by position. Redo removes them, and undo reinserts them in runs.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.structurelist.model.StructureTableRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class RowsDeletedEvent extends RowCountChangeEvent {
    private final int[] indices;
    private final List<StructureTableRow> rows;

    public RowsDeletedEvent(StructureTableModel tableModel, int[] indices) {
        super(tableModel);
        this.indices = indices.clone();
        // Ascending order lets undo reinsert from the lowest index up, so each row lands at its
        // old index; deleted 5 and 2 become 2, 5.
        Arrays.sort(this.indices);
        // Rows are cloned at their current indices, so the event must be created before removeRows
        // runs.
        this.rows = Arrays.stream(this.indices).mapToObj(tableModel::cloneRow).collect(Collectors.toList());
    }

    @Override
    public void redo() {
        super.redo();
        tableModel.removeRows(indices);
    }

    @Override
    public void undo() {
        super.undo();
        for (int i = 0; i < indices.length; i++) {
            int index = indices[i];
            // restore consecutive rows in one addRows call
            List<StructureTableRow> rowsToAdd = new ArrayList<>();
            rowsToAdd.add(rows.get(i));
            // Example: indices 2, 3, 7 give addRows(2, two rows), then addRows(7, one row).
            while (i + 1 < indices.length && indices[i + 1] == indices[i] + 1) {
                rowsToAdd.add(rows.get(++i));
            }
            tableModel.addRows(index, rowsToAdd);
        }
    }
}

/*
 * Undoable deletion of a possibly scattered set of rows. The constructor sorts a clone of the
 * indices and clones each row while it is still in the model, so it must be built before the
 * removal. Redo removes those indices, and undo puts the cloned rows back.
 */
package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.model.StructureTableRow;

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
        Arrays.sort(this.indices);
        rows = Arrays.stream(this.indices).mapToObj(tableModel::cloneRow).collect(Collectors.toList());
    }

    @Override
    public void redo() {
        super.redo();
        tableModel.removeRows(indices);
    }

    @Override
    public void undo() {
        super.undo();

        // re-insert each run of consecutive indices in one call, in ascending order
        for (int i = 0; i < indices.length; i++) {
            // Ascending order keeps each stored index valid. For indices 1, 2 and 5, rows 1 and 2
            // go back first, after which position 5 again means the original row 5.
            int index = indices[i];
            List<StructureTableRow> rowsToAdd = new ArrayList<>();
            rowsToAdd.add(rows.get(i));
            while (i + 1 < indices.length && indices[i + 1] == indices[i] + 1) {
                rowsToAdd.add(rows.get(++i));
            }
            tableModel.addRows(index, rowsToAdd);
        }

    }
}

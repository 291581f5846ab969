/*
 * Undoable row insertion, built after the rows are already in the model. The constructor clones
 * the rows now at the index, redo inserts those clones again, and undo removes the same run of
 * consecutive indices.
 */
package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.model.StructureTableRow;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public class RowsAddedEvent extends RowCountChangeEvent {
    private final int index;
    private final List<StructureTableRow> rows;

    public RowsAddedEvent(StructureTableModel tableModel, int index, int count) {
        super(tableModel);
        this.index = index;
        rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // With index 2 and count 3 this clones rows 2, 3 and 4, and undo later removes indices
            // 2 to 4.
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

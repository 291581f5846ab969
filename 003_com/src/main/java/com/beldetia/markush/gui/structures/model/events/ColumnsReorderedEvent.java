/*
 * Undoable column reordering held as two lists of column names, the order before and the order
 * after. Redo hands the model the new order and undo hands it the old one, so no per-column moves
 * are stored.
 */
package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.util.ListUtils;

import java.util.List;

public class ColumnsReorderedEvent extends ColumnChangeEvent {
    private final List<String> oldColumnList;
    private final List<String> newColumnList;

    public ColumnsReorderedEvent(StructureTableModel model, List<String> oldColumnList, List<String> newColumnList) {
        super(model);
        this.oldColumnList = ListUtils.copyOf(oldColumnList);
        this.newColumnList = ListUtils.copyOf(newColumnList);
    }

    @Override
    public void redo() {
        super.redo();
        tableModel.reorderColumns(newColumnList);
    }

    @Override
    public void undo() {
        super.undo();
        tableModel.reorderColumns(oldColumnList);
    }
}

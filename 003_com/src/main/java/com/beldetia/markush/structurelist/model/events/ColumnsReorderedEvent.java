/*
 * Undoable change of column order, held as two lists of column names. Redo applies the new order
 * and undo applies the old one, each by passing a full list to reorderColumns. Both lists are
 * passed through ListUtils.copyOf when the event is built.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableModel;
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

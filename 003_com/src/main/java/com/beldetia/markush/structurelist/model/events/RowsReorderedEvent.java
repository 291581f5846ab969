/*
 * Undoable row reordering held as an IndexBiMap. Redo applies the mapping through reorderRows, and
 * undo applies its inverted() form so the rows return to their earlier positions.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.gui.util.IndexBiMap;
import com.beldetia.markush.structurelist.model.StructureTableModel;

public class RowsReorderedEvent extends StructureTableModelChangeEvent {
    private final IndexBiMap indexMapping;

    public RowsReorderedEvent(StructureTableModel tableModel, IndexBiMap indexMapping) {
        super(tableModel);
        this.indexMapping = indexMapping;
    }

    @Override
    public void redo() {
        super.redo();
        tableModel.reorderRows(indexMapping);
    }

    @Override
    public void undo() {
        super.undo();
        tableModel.reorderRows(indexMapping.inverted());
    }
}

/*
 * Undoable row reordering: redo applies the stored index mapping to the model, and undo applies
 * the mapping returned by its inverted method.
 */
package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.util.IndexBiMap;

public class RowsReorderedEvent extends StructureTableModelChangeEvent {
    private final IndexBiMap indexMapping;

    public RowsReorderedEvent(StructureTableModel tableModel, IndexBiMap indexMapping) {
        super(tableModel);
        // The mapping is kept as given, so changes made to it after construction would change what
        // redo and undo apply.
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

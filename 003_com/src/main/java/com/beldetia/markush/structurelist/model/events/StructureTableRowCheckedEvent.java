/*
 * Plain notification that carries only the source model, with no undo support and no row data;
 * listeners read any details from the model itself.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableModel;

public class StructureTableRowCheckedEvent implements StructureTableModelEvent {
    private final StructureTableModel model;

    public StructureTableRowCheckedEvent(StructureTableModel model) {
        this.model = model;
    }

    @Override
    public StructureTableModel getSource() {
        return model;
    }
}

/*
 * Common base for column edits; its constructor only hands the model to
 * StructureTableModelChangeEvent.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableModel;

public abstract class ColumnChangeEvent extends StructureTableModelChangeEvent {
    public ColumnChangeEvent(StructureTableModel model) {
        super(model);
    }
}

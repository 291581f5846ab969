/*
 * Abstract base that groups the undoable column edits; it adds nothing beyond holding the model.
 */
package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;

public abstract class ColumnChangeEvent extends StructureTableModelChangeEvent {
    public ColumnChangeEvent(StructureTableModel model) {
        super(model);
    }
}

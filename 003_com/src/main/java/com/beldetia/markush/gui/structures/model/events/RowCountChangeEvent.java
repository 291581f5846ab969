/*
 * Abstract base for the undoable edits that add, delete or replace rows; its constructor is
 * protected.
 */
package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;

public abstract class RowCountChangeEvent extends StructureTableModelChangeEvent {
    protected RowCountChangeEvent(StructureTableModel structureTableModel) {
        super(structureTableModel);
    }
}

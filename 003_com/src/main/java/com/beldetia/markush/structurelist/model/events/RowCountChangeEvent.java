/*
 * Common base for edits that change the row count: adding, deleting or replacing rows.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableModel;

public abstract class RowCountChangeEvent extends StructureTableModelChangeEvent {
    protected RowCountChangeEvent(StructureTableModel structureTableModel) {
        super(structureTableModel);
    }
}

/*
 * Callback interface that is handed StructureTableModelEvents by the model.
 */
package com.beldetia.markush.structurelist.model.events;

public interface StructureTableModelListener {
    void modelChanged(StructureTableModelEvent event);
}

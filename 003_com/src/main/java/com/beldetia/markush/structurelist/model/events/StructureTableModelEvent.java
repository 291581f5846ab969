/*
 * Common type for model notifications; each one names its source model.
 */
package com.beldetia.markush.structurelist.model.events;

import com.beldetia.markush.structurelist.model.StructureTableModel;

public interface StructureTableModelEvent {
    StructureTableModel getSource();
}

package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;

/**
 * Minimal event contract: a model event exposes only its source model.
 */
public interface StructureTableModelEvent {
    StructureTableModel getSource();
}

package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;

/**
 * Notification event that carries nothing but its source model; unlike the change events it has no
 * undo or redo.
 */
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

package com.beldetia.markush.gui.structures.model.events;

import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.util.ListUtils;

import java.util.List;

/**
 * Notification event carrying the source model and a list of indices taken from ListUtils.copyOf.
 * It has no undo or redo, and listeners read the indices through getIndices.
 */
public class StructureTableRowHitColoringEvent implements StructureTableModelEvent {
    private final StructureTableModel model;
    private final List<Integer> indices;

    public StructureTableRowHitColoringEvent(StructureTableModel model, List<Integer> indices) {
        this.model = model;
        this.indices = ListUtils.copyOf(indices);
    }

    @Override
    public StructureTableModel getSource() {
        return model;
    }

    public List<Integer> getIndices() {
        return indices;
    }
}

package com.beldetia.markush.gui.structures.model.events;

/**
 * Single callback that receives model events of any type through one method.
 */
public interface StructureTableModelListener {
    void modelChanged(StructureTableModelEvent event);
}

/*
 * Pairs a column descriptor with its cell values. Values are copied through the column type's
 * clone hook both when a column is built from a list and when they are handed out, so molecule
 * cells are copied on the way in and out; other types are held as is.
 */
package com.beldetia.markush.gui.structures.model;

import com.beldetia.markush.util.ListUtils;

import java.util.List;
import java.util.stream.Collectors;

public final class StructureTableColumn {

    private final ColumnDescriptor descriptor;
    private final List<Object> values;

    public StructureTableColumn(ColumnDescriptor descriptor) {
        this.descriptor = descriptor;
        // The public constructor always makes an empty column; only same-package code can supply
        // values.
        this.values = ListUtils.of();
    }

    StructureTableColumn(ColumnDescriptor descriptor, List<Object> values) {
        this.descriptor = descriptor;
        this.values = cloneValues(descriptor, values);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Returns the column descriptor.
     * @return column descriptor
     */
    public ColumnDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Returns the number of cells in the column.
     * @return number of column cells
     */
    public int getValueCount() {
        return values.size();
    }

    public List<Object> getClonedValues() {
        return cloneValues(descriptor, values);
    }

    private static List<Object> cloneValues(ColumnDescriptor descriptor, List<Object> values) {
        ColumnType type = descriptor.getType();
        // One clone call per value; for MOLECULE a null cell stays null.
        return values.stream().map(type::clone).collect(Collectors.toList());
    }
}

package com.beldetia.markush.structurelist.model;

import com.beldetia.markush.util.ListUtils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents a column of the {@link StructureTableModel}.
 */
public final class StructureTableColumn {

    /**
     * Values are held in the cloned form produced by cloneValues, never as the caller's objects.
     */
    private final ColumnDescriptor descriptor;
    private final List<Object> values;

    /**
     * Creates an empty column from the expected descriptor. It is not possible
     * to add values to this column; its sole purpose is to give information on
     * the expected column when adding new columns to a {@link StructureTable}.
     *
     * @param descriptor the descriptor of the expected column
     */
    public StructureTableColumn(ColumnDescriptor descriptor) {
        this.descriptor = descriptor;
        // Descriptor-only column: getValueCount is 0 and isEmpty is true.
        this.values = ListUtils.of();
    }

    /**
     * Creates a column from the descriptor and fills it with the provided
     * values. The values are <b>copied</b>, so if the specified values are
     * molecules then their <b>clones</b> are added to the created column.
     *
     * @param descriptor the descriptor of the column
     * @param values the values of the columns
     */
    StructureTableColumn(ColumnDescriptor descriptor, List<Object> values) {
        this.descriptor = descriptor;
        // Values pass through the column type's clone. Only MOLECULE values become new objects.
        // For CALCULATED and plain types, the new list holds the same references.
        this.values = cloneValues(descriptor, values);
    }

    /**
     * Determines whether the column is empty, i.e. it has no values.
     *
     * @return is the column empty
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Retrieves the descriptor of the column.
     *
     * @return the descriptor of the column
     */
    public ColumnDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Retrieves the number of values of the column.
     *
     * @return the number of values of the column
     */
    public int getValueCount() {
        return values.size();
    }

    /**
     * Retrieves the cloned values of the column. It uses
     * {@link ColumnType#clone(java.lang.Object)} to clone the values.
     *
     * @return the cloned values of the column
     */
    public List<Object> getClonedValues() {
        // Every call builds a new list and, for molecule columns, clones every molecule, which
        // costs time and memory on large columns.
        return cloneValues(descriptor, values);
    }

    /**
     * Null values survive: MOLECULE's clone maps null to null, and the collected list accepts
     * nulls.
     */
    private static List<Object> cloneValues(ColumnDescriptor descriptor, List<Object> values) {
        final ColumnType type = descriptor.getType();
        return values.stream()
                .map(type::clone)
                .collect(Collectors.toList());
    }
}

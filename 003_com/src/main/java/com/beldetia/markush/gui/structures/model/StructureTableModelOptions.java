package com.beldetia.markush.gui.structures.model;

import com.beldetia.markush.util.ListUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Every flag defaults to true, and there are no columns unless some are given.
 */
public final class StructureTableModelOptions implements Cloneable {

    private boolean editable = true;
    private boolean compoundsOnly = true;
    private boolean checkerEnabled = true;
    private boolean duplicateCheckEnabled = true;
    private boolean columnChangeEnabled = true;
    private List<ColumnDescriptor> columns;

    public StructureTableModelOptions() {
        // The default is no columns.
        this(Collections.emptyList());
    }

    public StructureTableModelOptions(ColumnDescriptor... columns) {
        this(Arrays.asList(columns));
    }

    public StructureTableModelOptions(List<ColumnDescriptor> columns) {
        // The given list is not kept itself; it is stored as returned by ListUtils.copyOf.
        this.columns = ListUtils.copyOf(columns);
    }

    /**
     * Sets the editable property of the table.
     * @param editable if true, structure table will be editable
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Gets the editable property of the table.
     * @return true if structure table is editable
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Sets the compounds-only property of the table.
     * @param compoundsOnly if true, any loaded molecules containing
     * query/Markush/reaction patterns will be rejected
     */
    public void setCompoundsOnly(boolean compoundsOnly) {
        this.compoundsOnly = compoundsOnly;
    }

    /**
     * Gets the compounds-only property of the table.
     * @return true if only compounds are accepted by the table
     */
    public boolean isCompoundsOnly() {
        return compoundsOnly;
    }

    /**
     * Sets the 'check structure' feature of the table.
     * @param checkerEnabled if true, structure checker will be available
     */
    public void setCheckerEnabled(boolean checkerEnabled) {
        this.checkerEnabled = checkerEnabled;
    }

    /**
     * Gets the 'check structure' feature of the table.
     * @return true if structure checker is available
     */
    public boolean isCheckerEnabled() {
        return checkerEnabled;
    }

    /**
     * Sets the duplicate check feature of the table.
     * @param duplicateCheck if true, duplicates cannot be added
     */
    public void setDuplicateCheckEnabled(boolean duplicateCheck) {
        this.duplicateCheckEnabled = duplicateCheck;
    }

    /**
     * Gets the duplicate check feature of the table.
     * @return if true, duplicates cannot be added
     */
    public boolean isDuplicateCheckEnabled() {
        return duplicateCheckEnabled;
    }

    /**
     * Returns if the model allows adding or removing columns.
     * @return if the model allows adding or removing columns.
     */
    public boolean isColumnChangeEnabled() {
        return columnChangeEnabled;
    }

    /**
     * Sets if the model allows adding or removing columns.
     * @param columnChangeEnabled if true, columns can be added or removed
     */
    public void setColumnChangeEnabled(boolean columnChangeEnabled) {
        this.columnChangeEnabled = columnChangeEnabled;
    }

    /**
     * Returns the list of column descriptors for the new model.
     * @return list of column descriptors
     */
    public List<ColumnDescriptor> getColumns() {
        // Returns the stored list, which clones of these options share.
        return columns;
    }

    /**
     * Replaces the list on this instance only. Clones taken earlier keep the old list.
     */
    public void setColumns(List<ColumnDescriptor> columns) {
        this.columns = ListUtils.copyOf(columns);
    }

    /**
     * super.clone copies the flags, and the clone refers to the same columns list as the original.
     */
    @Override
    public StructureTableModelOptions clone() {
        try {
            return (StructureTableModelOptions)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}

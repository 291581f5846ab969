package com.beldetia.markush.structurelist.model;

import com.beldetia.markush.util.ListUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulates options for {@link StructureTableModel}.
 */
public final class StructureTableModelOptions implements Cloneable {

    /**
     * All flags default to true in every constructor.
     */
    private boolean editable;
    private boolean compoundsOnly;
    private boolean checkerEnabled;
    private boolean duplicateCheckEnabled;
    private boolean columnChangeEnabled;
    /**
     * Replaced as a whole by setColumns, never modified in place here.
     */
    private List<ColumnDescriptor> columns; // descriptors of the initial columns

    /**
     * Creates options for the structure table model. The default options are as
     * follows:
     * <ul>
     * <li>{@code editable = true}</li>
     * <li>{@code compoundsOnly = true}</li>
     * <li>{@code checkerEnabled = true}</li>
     * <li>{@code duplicateCheckEnabled = true}</li>
     * <li>{@code columnChangeEnabled = true}</li>
     * <li>{@code columns = {}}</li>
     * </ul>
     */
    public StructureTableModelOptions() {
        // Same as passing no columns: all flags true and an empty column list.
        this(Collections.emptyList());
    }

    /**
     * Creates options for the structure table model with the default
     * configuration using the given initial columns instead of the default (no)
     * columns.
     *
     * @param columns the initial columns
     */
    public StructureTableModelOptions(ColumnDescriptor... columns) {
        // With no arguments, this is equivalent to the default constructor.
        this(Arrays.asList(columns));
    }

    /**
     * Creates options for the structure table model with the default
     * configuration using the given initial columns instead of the default (no)
     * columns.
     *
     * @param columns the initial columns
     */
    public StructureTableModelOptions(List<ColumnDescriptor> columns) {
        this.editable = true;
        this.compoundsOnly = true;
        this.checkerEnabled = true;
        this.duplicateCheckEnabled = true;
        this.columnChangeEnabled = true;
        // Callers switch off only the features they do not want, since everything starts enabled.
        this.columns = ListUtils.copyOf(columns);
    }

    /**
     * Sets this table model to be editable or not.
     *
     * @param editable whether the model should be editable
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Checks whether the table model should be editable or not.
     *
     * @return whether the table model should be editable
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Sets this table model to allow query and/or Markush structure, or reaction
     * as its compounds or not.
     *
     * @param compoundsOnly whether to allow compounds only
     */
    public void setCompoundsOnly(boolean compoundsOnly) {
        this.compoundsOnly = compoundsOnly;
    }

    /**
     * Checks whether the table model should allow query and/or Markush
     * structures and reactions as it compounds or not.
     *
     * @return whether to allow compounds only
     */
    public boolean isCompoundsOnly() {
        return compoundsOnly;
    }

    /**
     * Sets whether the checker tool should be enabled or not.
     *
     * @param checkerEnabled whether the checker tool should be enabled
     */
    public void setCheckerEnabled(boolean checkerEnabled) {
        this.checkerEnabled = checkerEnabled;
    }

    /**
     * Checks whether the checker tool should be enabled or not.
     *
     * @return whether the checker tool should be enabled
     */
    public boolean isCheckerEnabled() {
        return checkerEnabled;
    }

    /**
     * Sets whether to check for duplicates or not.
     *
     * @param duplicateCheck whether to check for duplicates
     */
    public void setDuplicateCheckEnabled(boolean duplicateCheck) {
        this.duplicateCheckEnabled = duplicateCheck;
    }

    /**
     * Checks whether to check for duplicates or not.
     *
     * @return whether to check for duplicates
     */
    public boolean isDuplicateCheckEnabled() {
        return duplicateCheckEnabled;
    }

    /**
     * Checks whether the columns can be added/removed.
     *
     * @return {@code true} if any columns can be added/removed
     */
    public boolean isColumnChangeEnabled() {
        return columnChangeEnabled;
    }

    /**
     * Sets whether the columns can be added/removed.
     *
     * @param columnChangeEnabled whether any columns can be added/removed
     */
    public void setColumnChangeEnabled(boolean columnChangeEnabled) {
        this.columnChangeEnabled = columnChangeEnabled;
    }

    /**
     * Retrieves the initial displayed columns.
     *
     * @return the initial columns
     */
    public List<ColumnDescriptor> getColumns() {
        // Returns the stored list itself. A clone shares this list with the original until one of
        // them calls setColumns.
        return columns;
    }

    /**
     * Sets the initial columns of the table model.
     *
     * @param columns the new model columns
     */
    public void setColumns(List<ColumnDescriptor> columns) {
        // Assigns a new list instead of changing the old one. A later call on a clone therefore
        // does not change the original's columns, and vice versa.
        this.columns = ListUtils.copyOf(columns);
    }

    /**
     * Clones the options.
     *
     * @return the cloned options
     */
    @Override
    public StructureTableModelOptions clone() {
        try {
            // Shallow field copy: the flags are independent afterwards, and the columns list is
            // shared as described above.
            return (StructureTableModelOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while this class implements Cloneable; the wrap only satisfies the
            // checked exception.
            throw new RuntimeException(e);
        }
    }
}

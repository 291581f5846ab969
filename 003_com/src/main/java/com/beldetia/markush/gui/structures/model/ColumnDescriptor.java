package com.beldetia.markush.gui.structures.model;

/**
 * <p>
 * Represents an immutable structure table column. Columns are uniquely
 * identified by their name. Columns can be of different types. If the column is
 * a data column (as opposed to being a column containing molecule), it may have
 * content (a list of values) or it may be empty but editable. If the column is
 * empty and it is not editable, it is called a calculation column. The contents
 * of the column depends completely on the structures and contents of other
 * columns in the same row.
 * </p>
 */
public final class ColumnDescriptor {

    /**
     * Neither field is checked for null. The name is what identifies the column.
     */
    private final String name;
    private final ColumnType type;

    /**
     * Constructs a {@code ColumnDescriptor} with the given name and type.
     *
     * @param name column name
     * @param type column type
     */
    public ColumnDescriptor(String name, ColumnType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Constructs a calculated column.
     *
     * @param calculator {@code ColumnCalculator} representing a calculated
     * column
     */
    public ColumnDescriptor(ColumnCalculator calculator) {
        // The name comes from the calculator, so DUMMY_CALCULATOR throws here. The type is always
        // CALCULATED, which has no represented class.
        name = calculator.getDefaultColumnName();
        type = ColumnType.CALCULATED;
    }

    /**
     * Returns the column name.
     *
     * @return column name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the column type.
     *
     * @return column type
     */
    public ColumnType getType() {
        return type;
    }
}

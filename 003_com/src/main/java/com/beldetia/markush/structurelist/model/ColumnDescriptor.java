package com.beldetia.markush.structurelist.model;

/**
 * Describes a table column in a {@code StructureTableModel}.
 */
public final class ColumnDescriptor {

    private final String name;
    private final ColumnType type;

    /**
     * Creates a new column descriptor.
     *
     * @param name the name of the column
     * @param type the type of the column
     */
    public ColumnDescriptor(String name, ColumnType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Creates a new column descriptor representing a calculated column.
     *
     * @param calculator the calculator used to compute the values of the column
     *
     * @see ColumnType#CALCULATED
     */
    public ColumnDescriptor(ColumnCalculator calculator) {
        // Only the calculator's name is stored, not the calculator. Passing DUMMY_CALCULATOR
        // throws UnsupportedOperationException here.
        this.name = calculator.getDefaultColumnName();
        this.type = ColumnType.CALCULATED;
    }

    /**
     * Returns the name of the column.
     *
     * @return the name of the column
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the type of the column.
     *
     * @return the type of the column
     */
    public ColumnType getType() {
        return type;
    }
}

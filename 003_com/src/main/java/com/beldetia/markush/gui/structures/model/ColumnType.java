/*
 * Enumerates the value types of structure-table columns, each tied to the Java class of its cells,
 * with a clone hook used when cell values are copied. Only MOLECULE copies a value (via
 * Molecule.clone); every other type returns it as is. Names are matched in lowercase, and unknown
 * names fall back to STRING.
 */
package com.beldetia.markush.gui.structures.model;

import beldetia.struc.Molecule;

/**
 * Specifies type of structure table columns.
 */
public enum ColumnType {

    MOLECULE(Molecule.class) {
        @Override
        Object clone(Object value) {
            return value == null ? null : ((Molecule) value).clone();
        }
    },
    /**
     * A calculated column has no fixed class, so getRepresentedClass throws for it.
     */
    CALCULATED(null),
    STRING(String.class),
    INTEGER(Integer.class),
    DECIMAL(Double.class),
    BOOLEAN(Boolean.class);

    private final Class<?> clazz;

    private ColumnType(Class<?> clazz) {
        this.clazz = clazz;
    }

    public static ColumnType fromString(String s) {
        s = s.toLowerCase();
        for (ColumnType c : values()) {
            if (c.toString().equals(s)) {
                return c;
            }
        }
        return STRING;
    }

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }

    public Class<?> getRepresentedClass() {
        if (clazz == null) {
            throw new UnsupportedOperationException();
        }
        return clazz;
    }

    Object clone(Object value) {
        return value;
    }

    public static ColumnType fromXSDType(String xsdType) {
        // For example, "float" and "double" become DECIMAL, "integer" matches INTEGER, and an
        // unlisted name such as "date" becomes STRING.
        if ("float".equals(xsdType) || "double".equals(xsdType)) {
            xsdType = "decimal";
        }
        return ColumnType.fromString(xsdType);
    }
}

package com.beldetia.markush.structurelist.model;

import beldetia.struc.Molecule;

/**
 * Represents the possible types of columns in a {@code StructureTableModel}.
 */
public enum ColumnType {

    /**
     * The only type that overrides clone: molecules are mutable, so each gets its own copy. Null
     * stays null. Other types keep the same value reference.
     */
    MOLECULE(Molecule.class) {
        @Override
        Object clone(Object value) {
            return (value == null ? null : ((Molecule) value).clone());
        }
    },
    /**
     * No fixed class. getRepresentedClass throws for this type, so the value class must come from
     * the column's calculator instead.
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

    /**
     * Returns the instance of {@code ColumnType} whose name corresponds to the
     * given string. The check is case insensitive. If the given string has no
     * corresponding type then {@link ColumnType#STRING} is returned.
     *
     * <p>
     * This method does the opposite of {@link #toString()}:
     * {@code fromString(type.toString())} always returns {@code type}.
     * <p>
     * Example correspondence:
     * <pre>
     * "molecule"  =>  {@code ColumnType.MOLECULE}
     * "MOLECULE"  =>  {@code ColumnType.MOLECULE}
     * "MoLecULe"  =>  {@code ColumnType.MOLECULE}
     * "int"  =>  {@code ColumnType.STRING}
     * </pre>
     *
     * @param s the string to find the {@code ColumnType} representation of
     * @return the {@code ColumnType} whose name corresponds to the specified
     * string, or {@code ColumnType.STRING} if the string has no such
     * {@code ColumnType} representation
     */
    public static ColumnType fromString(String s) {
        // s must not be null. Both sides are lowercased the same way, so "Decimal" matches
        // DECIMAL, while an unknown name such as "int" falls through to STRING.
        final String s2 = s.toLowerCase();

        for (ColumnType c : ColumnType.values()) {
            if (c.toString().equals(s2)) {
                return c;
            }
        }

        return ColumnType.STRING;
    }

    /**
     * Returns a lowercase string representation of this {@code ColumnType}.
     * <p>
     * Example correspondence:
     * <pre>
     * {@code ColumnType.MOLECULE}  =>  "molecule"
     * {@code ColumnType.CALCULATED}  =>  "calculated"
     * </pre>
     *
     * @return the lowercase name of the {@code ColumnType}
     */
    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }

    /**
     * Retrieves the {@link Class} that represents this column type.
     *
     * @return the class that represents this type
     * @throws UnsupportedOperationException if this type does not have a
     * represented class
     */
    public Class<?> getRepresentedClass() {
        if (clazz == null) {
            throw new UnsupportedOperationException();
        }
        return clazz;
    }

    /**
     * Returns a clone of the given value, based on the column type.
     *
     * @param value the value to clone
     * @return clone of the value.
     */
    Object clone(Object value) {
        return value;
    }

    /**
     * Returns the column type that corresponds to the given XSD type name.
     * <p>
     * Example correspondence:
     * <pre>
     * float => ColumnType.DECIMAL
     * </pre>
     *
     * @param xsdType the xsd type name to convert.
     * @return the converted column type that corresponds to the given XSD type,
     * or {@link ColumnType#STRING} if there is no such type
     */
    public static ColumnType fromXSDType(String xsdType) {
        // Both XSD floating types map to DECIMAL. "integer", "boolean" and "string" match their
        // types by name. Other names such as "int" or "date" become STRING. A null xsdType throws
        // inside fromString.
        if ("float".equals(xsdType) || "double".equals(xsdType)) {
            xsdType = "decimal"; // both are represented by Double in ColumnType
        }

        return ColumnType.fromString(xsdType);
    }
}

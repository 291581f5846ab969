// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

/** One molecule property value. */
public class MProp {
    private final Object value;

    MProp(Object value) { this.value = value; }

    public Object getPropValue() { return value; }

    /** XML Schema type name of the value: string, integer, double, float, boolean, molecule. */
    public String getPropXSDType() {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return "integer";
        } else if (value instanceof Double) {
            return "double";
        } else if (value instanceof Float) {
            return "float";
        } else if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof Molecule) {
            return "molecule";
        }
        return "string";
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

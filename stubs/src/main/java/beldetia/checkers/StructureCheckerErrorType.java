// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers;

/** An error code (e.g. a checker's error code) as a value: equal codes are equal types. */
public class StructureCheckerErrorType {
    private final String code;

    public StructureCheckerErrorType(String code) { this.code = code; }

    public String getCode() { return code; }

    @Override public boolean equals(Object o) { return o instanceof StructureCheckerErrorType && code.equals(((StructureCheckerErrorType) o).code); }
    @Override public int hashCode() { return code.hashCode(); }
    @Override public String toString() { return code; }
}

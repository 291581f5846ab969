// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util;

public enum TernaryBoolean {
    TRUE, FALSE, UNKNOWN;
    public static TernaryBoolean valueOf(boolean value) { return value ? TRUE : FALSE; }
    public boolean isTrue() { return this == TRUE; }
    public boolean isFalse() { return this == FALSE; }
    public boolean canBeTrue() { return this != FALSE; }
}

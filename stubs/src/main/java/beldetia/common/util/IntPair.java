// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util;

public final class IntPair {
    private final int left;
    private final int right;
    public IntPair(int left, int right) { this.left = left; this.right = right; }
    public int left() { return left; }
    public int right() { return right; }
    @Override public boolean equals(Object o) {
        return o instanceof IntPair && ((IntPair) o).left == left && ((IntPair) o).right == right;
    }
    @Override public int hashCode() { return 31 * left + right; }
    @Override public String toString() { return "(" + left + ", " + right + ")"; }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util;

import java.util.Objects;

public class Pair <L,R> {
    private final L left;
    private final R right;
    public Pair(L left, R right) { this.left = left; this.right = right; }
    public L left() { return left; }
    public R right() { return right; }
    @Override public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(left, ((Pair<?, ?>) o).left) && Objects.equals(right, ((Pair<?, ?>) o).right);
    }
    @Override public int hashCode() { return Objects.hash(left, right); }
    @Override public String toString() { return "(" + left + ", " + right + ")"; }
}

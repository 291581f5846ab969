// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util;

import java.util.Objects;

public class ArrayTools {
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    /** Union of two sorted arrays, sorted, without duplicates. */
    public static int[] getSortedUnion(int[] a, int[] b) {
        int[] out = new int[a.length + b.length];
        int i = 0, j = 0, n = 0;
        while (i < a.length || j < b.length) {
            int v = j >= b.length || (i < a.length && a[i] <= b[j]) ? a[i++] : b[j++];
            if (n == 0 || out[n - 1] != v) {
                out[n++] = v;
            }
        }
        return java.util.Arrays.copyOf(out, n);
    }
    public static boolean contains(Object[] array, Object value) {
        for (Object o : array) {
            if (Objects.equals(o, value)) {
                return true;
            }
        }
        return false;
    }
}

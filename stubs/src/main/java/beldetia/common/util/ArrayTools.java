// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class ArrayTools  {
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    public static int[] getSortedUnion(int[] p0, int[] p1)  { throw new UnsupportedOperationException("not written yet"); }
    public static boolean contains(Object[] p0, Object p1)  { throw new UnsupportedOperationException("not written yet"); }
}

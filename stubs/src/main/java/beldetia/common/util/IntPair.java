// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public final class IntPair  {
    public IntPair(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  int left()  { throw new UnsupportedOperationException("not written yet"); }
    public  int right()  { throw new UnsupportedOperationException("not written yet"); }
}

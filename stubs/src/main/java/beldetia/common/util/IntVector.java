// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class IntVector  {
    public IntVector()  { throw new UnsupportedOperationException("not written yet"); }
    public IntVector(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void add(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int get(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int size()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isEmpty()  { throw new UnsupportedOperationException("not written yet"); }
    public  int[] toArray()  { throw new UnsupportedOperationException("not written yet"); }
    public  void reverse()  { throw new UnsupportedOperationException("not written yet"); }
    public  List<Integer> asUnmodifiableList()  { throw new UnsupportedOperationException("not written yet"); }
}

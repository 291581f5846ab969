// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.core.util.differ;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class SimpleDifferBuilder  {
    public SimpleDifferBuilder()  { throw new UnsupportedOperationException("not written yet"); }
    public  SimpleDifferBuilder ignoreDocument(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  Differ createDiffer()  { throw new UnsupportedOperationException("not written yet"); }
}

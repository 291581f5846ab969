// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class Pair <L,R> {
    public Pair(L p0, R p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  L left()  { throw new UnsupportedOperationException("not written yet"); }
    public  R right()  { throw new UnsupportedOperationException("not written yet"); }
}

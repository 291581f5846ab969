// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.sss.search;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class SearchHit  {
    public SearchHit(int[] p0)  { throw new UnsupportedOperationException("not written yet"); }
    public SearchHit(int[][] p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int[][] getGroupHit()  { throw new UnsupportedOperationException("not written yet"); }
    public  int[] getSingleHit()  { throw new UnsupportedOperationException("not written yet"); }
}

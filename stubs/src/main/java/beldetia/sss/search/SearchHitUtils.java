// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.sss.search;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class SearchHitUtils  {
    public static int[] getExtendedSingleHit(SearchHit p0)  { throw new UnsupportedOperationException("not written yet"); }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class RgroupBridgeId  {
    public RgroupBridgeId(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getRgroupId1()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getRgroupId2()  { throw new UnsupportedOperationException("not written yet"); }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class HitColoringAndAlignmentOptions  {
    public HitColoringAndAlignmentOptions()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setColoringEnabled(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
}

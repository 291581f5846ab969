// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.core.util.differ;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class Differ  {
    public  Object diffStopFirst(Molecule p0, Molecule p1)  { throw new UnsupportedOperationException("not written yet"); }
}

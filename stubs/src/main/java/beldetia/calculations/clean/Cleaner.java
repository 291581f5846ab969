// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.calculations.clean;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class Cleaner  {
    public static void clean(Molecule p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public static void clean(Molecule p0, int p1, String p2)  { throw new UnsupportedOperationException("not written yet"); }
}

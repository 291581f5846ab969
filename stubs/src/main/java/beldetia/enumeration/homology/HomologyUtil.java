// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration.homology;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class HomologyUtil  {
    public static boolean isHomology(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static boolean containsHomology(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
}

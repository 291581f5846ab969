// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.calculations.hydrogenize;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class Hydrogenize  {
    public static void convertExplicitHToImplicit(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static boolean convertImplicitHToExplicit(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;


public class AromUtil  {
    public static void aromatize(MolAtom p0, Molecule p1)  { throw new UnsupportedOperationException("not written yet"); }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;


public class MarkushChecker  {
    public static boolean containsMulticenter(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static boolean containsRepeatingUnit(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static boolean containsLinkNode(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static Set<Integer> getRGroupsWithOptionalOccurrence(RgMolecule p0)  { throw new UnsupportedOperationException("not written yet"); }
}

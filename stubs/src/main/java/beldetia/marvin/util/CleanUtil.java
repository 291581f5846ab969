// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;


public class CleanUtil  {
    public static void arrangeComponents(Molecule p0, boolean p1, boolean p2)  { throw new UnsupportedOperationException("not written yet"); }
    public static void setBestLigandPosition(MolAtom p0, MolAtom p1)  { throw new UnsupportedOperationException("not written yet"); }
}

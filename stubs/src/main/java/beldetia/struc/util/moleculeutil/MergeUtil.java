// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc.util.moleculeutil;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.MolAtom;


public class MergeUtil  {
    public static void mergeAtoms(MolAtom p0, MolAtom p1, boolean p2)  { throw new UnsupportedOperationException("not written yet"); }
}

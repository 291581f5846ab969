// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class HitDisplayUtil  {
    public static Molecule color(Molecule p0, Molecule p1, int[] p2, HitColoringAndAlignmentOptions p3)  { throw new UnsupportedOperationException("not written yet"); }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class EcfpHashCalculator  {
    public static int[] calculateExtendedAtomHashCodes(Molecule p0, int[] p1, int[] p2, int p3)  { throw new UnsupportedOperationException("not written yet"); }
}

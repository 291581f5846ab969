// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.mcs.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.sss.SssSearchOptions;


public class McsSearchUtil  {
    public static com.beldetia.search.sss.SssSearchOptions createCompatibleSssSearchOptions(McsSearchOptions p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static Molecule getMatchingSubstructure(Molecule p0, int[] p1, int[] p2)  { throw new UnsupportedOperationException("not written yet"); }
}

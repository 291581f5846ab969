// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.sss;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class SubstructureSearch  {
    public SubstructureSearch(SssSearchOptions p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static boolean areDuplicates(Molecule p0, Molecule p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setQuery(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setTarget(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setMolecules(Molecule p0, Molecule p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  List<int[]> findAllHits()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean hasNextHit()  { throw new UnsupportedOperationException("not written yet"); }
    public  int[] nextHit()  { throw new UnsupportedOperationException("not written yet"); }
}

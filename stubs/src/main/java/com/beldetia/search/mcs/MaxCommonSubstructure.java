// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.mcs;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class MaxCommonSubstructure  {
    public static MaxCommonSubstructure newInstance(McsSearchOptions p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setQuery(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setTarget(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setMolecules(Molecule p0, Molecule p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  McsSearchResult find()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean hasNextResult()  { throw new UnsupportedOperationException("not written yet"); }
    public  McsSearchResult nextResult()  { throw new UnsupportedOperationException("not written yet"); }
    public  int calculateUpperBound()  { throw new UnsupportedOperationException("not written yet"); }
    public  double calculateSimilarityUpperBound()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setSearchMode(SearchMode p0)  { throw new UnsupportedOperationException("not written yet"); }
}

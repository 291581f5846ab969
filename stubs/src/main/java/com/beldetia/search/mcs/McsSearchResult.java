// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.mcs;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class McsSearchResult  {
    public  int getAtomCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getBondCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  int[] getAtomMapping()  { throw new UnsupportedOperationException("not written yet"); }
    public  int[] getAtomReverseMapping()  { throw new UnsupportedOperationException("not written yet"); }
    public  int[] getBondMapping()  { throw new UnsupportedOperationException("not written yet"); }
    public  int[] getBondReverseMapping()  { throw new UnsupportedOperationException("not written yet"); }
    public  double getSimilarity()  { throw new UnsupportedOperationException("not written yet"); }
}

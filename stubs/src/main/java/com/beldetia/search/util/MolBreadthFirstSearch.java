// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;


public class MolBreadthFirstSearch  {
    public MolBreadthFirstSearch(MoleculeGraph p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void run(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean run(MolAtom p0, MolAtom p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void exclude(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isReached(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
}

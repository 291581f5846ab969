// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class ShortestPath  {
    public ShortestPath(int[][] p0)  { throw new UnsupportedOperationException("not written yet"); }
    public ShortestPath(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  OptionalInt getDistance(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class BreadthFirstSearch  {
    public BreadthFirstSearch(int[][] p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void exclude(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean run(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.util.rgmol;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class OccurrenceParser  {
    public OccurrenceParser(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean test(int p0)  { throw new UnsupportedOperationException("not written yet"); }
}

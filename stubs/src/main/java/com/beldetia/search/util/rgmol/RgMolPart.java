// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util.rgmol;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class RgMolPart  {
    public  boolean isRoot()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getRgroupId()  { throw new UnsupportedOperationException("not written yet"); }
    public  Molecule getMol()  { throw new UnsupportedOperationException("not written yet"); }
}

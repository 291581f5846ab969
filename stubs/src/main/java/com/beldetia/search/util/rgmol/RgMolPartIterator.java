// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util.rgmol;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.RgMolecule;


public class RgMolPartIterator  {
    public RgMolPartIterator(RgMolecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean hasNext()  { throw new UnsupportedOperationException("not written yet"); }
    public  RgMolPart next()  { throw new UnsupportedOperationException("not written yet"); }
}

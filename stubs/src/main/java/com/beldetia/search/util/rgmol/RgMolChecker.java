// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util.rgmol;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.RgMolecule;


public class RgMolChecker  {
    public static Set<Integer> getRGroupsWithOptionalOccurrence(RgMolecule p0)  { throw new UnsupportedOperationException("not written yet"); }
}

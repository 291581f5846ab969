// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util.rgmol;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class RgroupAttachmentChecker  {
    public static boolean isSimpleFragment(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static boolean isSimpleRgroup(List<Molecule> p0)  { throw new UnsupportedOperationException("not written yet"); }
    public enum CheckingMode  {
        STRICT, PERMISSIVE;
    }
    
}

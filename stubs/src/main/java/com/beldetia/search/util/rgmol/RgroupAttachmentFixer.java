// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util.rgmol;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;


public class RgroupAttachmentFixer  {
    public static void addAttachmentPoints(RgMolecule p0, int p1, List<Molecule> p2, RgroupAttachmentChecker.CheckingMode p3)  { throw new UnsupportedOperationException("not written yet"); }
    public static void fix(RgMolecule p0, int p1, List<Molecule> p2, RgroupAttachmentChecker.CheckingMode p3, boolean p4)  { throw new UnsupportedOperationException("not written yet"); }
}

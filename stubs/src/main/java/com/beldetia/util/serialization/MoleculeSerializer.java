// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.util.serialization;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class MoleculeSerializer  {
    public static byte[] writeMol(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static Molecule readMol(byte[] p0)  { throw new UnsupportedOperationException("not written yet"); }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class MolAligner  {
    public MolAligner(Molecule p0, Molecule p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void calculate(int[] p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void align()  { throw new UnsupportedOperationException("not written yet"); }
}

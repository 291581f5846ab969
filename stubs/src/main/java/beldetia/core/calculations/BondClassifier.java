// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.core.calculations;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class BondClassifier  {
    public BondClassifier()  { throw new UnsupportedOperationException("not written yet"); }
    public BondClassifier(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void classify(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static int getRingBondCount(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getRingBondCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isRingAtom(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isRingBond(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
}

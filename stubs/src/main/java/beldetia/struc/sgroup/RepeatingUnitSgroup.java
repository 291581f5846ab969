// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc.sgroup;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;


public class RepeatingUnitSgroup extends beldetia.struc.Sgroup {
    public RepeatingUnitSgroup(Molecule p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean isOuterAtom(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  MolBond[] findCrossingBonds()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setSubscript(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setConnectivity(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setHeadCrossingBonds(MolBond[] p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setTailCrossingBonds(MolBond[] p0)  { throw new UnsupportedOperationException("not written yet"); }
}

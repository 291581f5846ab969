// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class MoleculeGraph  {
    public  List<MolAtom> atoms()  { throw new UnsupportedOperationException("not written yet"); }
    public  List<MolBond> bonds()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getDim()  { throw new UnsupportedOperationException("not written yet"); }
    public  double getMass()  { throw new UnsupportedOperationException("not written yet"); }
    public  int indexOf(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int indexOf(MolBond p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getAtomCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  int getBondCount()  { throw new UnsupportedOperationException("not written yet"); }
    public  MolAtom getAtom(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  MolBond getBond(int p0)  { throw new UnsupportedOperationException("not written yet"); }
}

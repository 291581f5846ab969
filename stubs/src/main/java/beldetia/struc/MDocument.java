// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class MDocument  {
    public MDocument(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setAtomSetRGB(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setBondSetRGB(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setBondSetThickness(int p0, double p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void removeColorsFromMolecules()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setAtomSetColorMode(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setBondSetColorMode(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getAtomSetSize()  { throw new UnsupportedOperationException("not written yet"); }
    public  void addCheckerMark(MDocument.CheckerMark p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static class CheckerMark  {
        public CheckerMark(MolAtom[] p0, MolBond[] p1, java.awt.Color p2)  { throw new UnsupportedOperationException("not written yet"); }
    }
    
}

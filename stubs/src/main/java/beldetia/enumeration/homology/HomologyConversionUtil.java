// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration.homology;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;


public class HomologyConversionUtil  {
    public HomologyConversionUtil()  { throw new UnsupportedOperationException("not written yet"); }
    public  void setMarkConvertedAtoms(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setEqualTranslationAtomNeeded(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setMol(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  Molecule getConvertedMol()  { throw new UnsupportedOperationException("not written yet"); }
    public  int[] getMap()  { throw new UnsupportedOperationException("not written yet"); }
    public static boolean isHomologyRAtom(MolAtom p0)  { throw new UnsupportedOperationException("not written yet"); }
}

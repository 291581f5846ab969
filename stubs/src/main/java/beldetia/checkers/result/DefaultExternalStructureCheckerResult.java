// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.result;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.checkers.CheckerDescriptor;
import beldetia.checkers.StructureChecker;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;


public class DefaultExternalStructureCheckerResult implements StructureCheckerResult {
    public DefaultExternalStructureCheckerResult(StructureChecker p0, List<MolAtom> p1, List<MolBond> p2, Molecule p3, String p4, String p5, String p6, String p7, String p8, javax.swing.Icon p9, int p10)  { throw new UnsupportedOperationException("not written yet"); }
    protected static String getErrorDescription(beldetia.checkers.CheckerDescriptor p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  StructureChecker getSource()  { throw new UnsupportedOperationException("not written yet"); }
    public  List<MolAtom> getAtoms()  { throw new UnsupportedOperationException("not written yet"); }
    public  List<MolBond> getBonds()  { throw new UnsupportedOperationException("not written yet"); }
    public  Molecule getMolecule()  { throw new UnsupportedOperationException("not written yet"); }
}

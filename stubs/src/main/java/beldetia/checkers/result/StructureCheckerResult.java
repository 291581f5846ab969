// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.result;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.checkers.StructureChecker;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;


public interface StructureCheckerResult  {
    StructureChecker getSource();
    List<MolAtom> getAtoms();
    List<MolBond> getBonds();
    Molecule getMolecule();
}

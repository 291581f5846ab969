// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.result;

import java.util.List;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public interface StructureCheckerResult {
    StructureChecker getSource();
    List<MolAtom> getAtoms();
    List<MolBond> getBonds();
    Molecule getMolecule();
    /** The error text shown for this result, e.g. "2 excluded used R-groups found". */
    String getDescription();
    StructureCheckerErrorType getErrorType();
}

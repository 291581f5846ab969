// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

public interface StructureChecker {
    CheckerDescriptor getDescriptor();
    /** null = no error found. */
    StructureCheckerResult check(Molecule molecule);
}

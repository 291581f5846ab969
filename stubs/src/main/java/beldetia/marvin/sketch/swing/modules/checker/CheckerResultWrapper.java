// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: a table row for one checker result)
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;

public class CheckerResultWrapper implements StructureCheckerResult {
    private final CheckerRunner runner;
    private final StructureCheckerResult result;

    public CheckerResultWrapper(CheckerRunner runner, StructureCheckerResult result) {
        this.runner = runner;
        this.result = result;
    }

    public StructureCheckerResult getResult() { return result; }
    public String getName() { return result.getSource().getDescriptor().getName(); }
    public String getHelpText() { return result.getSource().getDescriptor().getHelpText(); }
    boolean isFixable() { return !runner.getFixers(result).isEmpty(); }

    @Override public beldetia.checkers.StructureChecker getSource() { return result.getSource(); }
    @Override public java.util.List<beldetia.struc.MolAtom> getAtoms() { return result.getAtoms(); }
    @Override public java.util.List<beldetia.struc.MolBond> getBonds() { return result.getBonds(); }
    @Override public beldetia.struc.Molecule getMolecule() { return result.getMolecule(); }
    @Override public String getDescription() { return result.getDescription(); }
    @Override public beldetia.checkers.StructureCheckerErrorType getErrorType() { return result.getErrorType(); }

    /** The result's error text, shown in the table. */
    @Override public String toString() { return result.getDescription(); }
}

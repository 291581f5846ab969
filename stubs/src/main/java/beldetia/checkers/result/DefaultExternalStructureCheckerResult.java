// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.result;

import java.util.Collections;
import java.util.List;
import beldetia.checkers.CheckerDescriptor;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/** Null atom or bond lists become empty lists. Name, menu name, help text and icon come from the source's descriptor. */
public class DefaultExternalStructureCheckerResult implements StructureCheckerResult {
    private final StructureChecker source;
    private final List<MolAtom> atoms;
    private final List<MolBond> bonds;
    private final Molecule molecule;
    private final String description;
    private final StructureCheckerErrorType errorType;

    public DefaultExternalStructureCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds, Molecule molecule,
            String description, String name, String localMenuName, String helpText, String errorCode, javax.swing.Icon icon, int errorCount) {
        this.source = source;
        this.atoms = atoms == null ? Collections.emptyList() : atoms;
        this.bonds = bonds == null ? Collections.emptyList() : bonds;
        this.molecule = molecule;
        this.description = description;
        this.errorType = new StructureCheckerErrorType(errorCode);
    }

    protected static String getErrorDescription(CheckerDescriptor descriptor, int errorCount) { return descriptor.getErrorMessage(errorCount); }

    public StructureChecker getSource() { return source; }
    public List<MolAtom> getAtoms() { return atoms; }
    public List<MolBond> getBonds() { return bonds; }
    public Molecule getMolecule() { return molecule; }
    public String getDescription() { return description; }
    public StructureCheckerErrorType getErrorType() { return errorType; }

    @Override public String toString() { return description; }
}

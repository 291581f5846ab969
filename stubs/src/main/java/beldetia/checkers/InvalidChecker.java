// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

/** Stands in a configuration for a checker entry that could not be made; it finds nothing. */
public class InvalidChecker implements StructureChecker {
    private final CheckerDescriptor descriptor;
    private final String reason;

    public InvalidChecker(String name, String reason) {
        this.descriptor = new CheckerDescriptor(name, null);
        this.reason = reason;
    }

    public String getReason() { return reason; }
    public CheckerDescriptor getDescriptor() { return descriptor; }
    public StructureCheckerResult check(Molecule molecule) { return null; }
}

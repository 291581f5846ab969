// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

/** A checker described by the @CheckerInfo of its class and reporting one error code. */
public abstract class ExternalStructureChecker implements StructureChecker {
    private final String errorCode;
    private final CheckerDescriptor descriptor;

    public ExternalStructureChecker(String errorCode) {
        this.errorCode = errorCode;
        this.descriptor = CheckerDescriptor.of(getClass());
    }

    /** null = no error found. */
    protected abstract StructureCheckerResult check1(Molecule molecule);

    public StructureCheckerResult check(Molecule molecule) { return molecule == null ? null : check1(molecule); }
    public CheckerDescriptor getDescriptor() { return descriptor; }
    public String getErrorCode() { return errorCode; }
}

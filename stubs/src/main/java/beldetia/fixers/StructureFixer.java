// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;

public interface StructureFixer {
    FixerDescriptor getDescriptor();
    /** Fixes the result's molecule in place; true if fixed. */
    boolean fix(StructureCheckerResult result);
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;

/** A fixer described by the @FixerInfo of its class. */
public abstract class AbstractStructureFixer implements StructureFixer {
    private final FixerDescriptor descriptor;

    public AbstractStructureFixer() {
        FixerInfo info = getClass().getAnnotation(FixerInfo.class);
        descriptor = info == null ? new FixerDescriptor(getClass().getSimpleName(), "")
                : new FixerDescriptor(info.name(), info.description());
    }

    public FixerDescriptor getDescriptor() { return descriptor; }
    public abstract boolean fix(StructureCheckerResult result);
}

package com.beldetia.markush.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.AbstractStructureFixer;

/**
 * Manually registered typed fixer for Markush checkers.
 */
abstract class AbstractMarkushFixer extends AbstractStructureFixer {

    /**
     * A result of any other type is left unchanged and reported as not fixed.
     */
    @Override
    public final boolean fix(StructureCheckerResult result) {
        return result instanceof MarkushCheckerResult && fix((MarkushCheckerResult) result);
    }

    public abstract boolean fix(MarkushCheckerResult result);

}

package com.beldetia.markush.gui.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;

/**
 * Interface for maintaining the model of FixerPanel
 *
 */
public interface FixerPanelModel {
    /**
     * This may return null. Callers check for that before reading results or fixers.
     */
    CheckerRunner getCheckerRunner();

    void fix(StructureCheckerResult result);

    void fixAll();
}

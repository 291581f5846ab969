/*
 * No-op FixerPanelModel: its null runner leaves the fixer panel's table empty, and fix and fixAll
 * do nothing.
 */
package com.beldetia.markush.gui.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;

/**
 * Empty implementation for FixerPanelModel
 */
final class EmptyFixerPanelModel implements FixerPanelModel {

    @Override
    public CheckerRunner getCheckerRunner() {
        return null;
    }

    @Override
    public void fix(StructureCheckerResult result) {

    }

    @Override
    public void fixAll() {

    }
}

/*
 * Adapts a GuiFragmentModel to the fixer panel: it takes the Markush checker runner from the
 * model's checker, applies fixes through that runner, and writes the fixed molecule back into the
 * fragment model.
 */
package com.beldetia.markush.gui.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

/**
 * Implementation for the FixerPanelModel with Markush editor support.
 *
 */
public class MarkushFixerPanelModel implements FixerPanelModel {

    private final GuiFragmentModel fragModel;
    private final MarkushCheckerRunner checkerRunner;

    public MarkushFixerPanelModel(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
        // Null when the fragment model has no checker; then fix does nothing and the panel shows
        // no results.
        this.checkerRunner = fragModel.getChecker() != null ? fragModel.getChecker().getCheckerRunner() : null;
    }

    public GuiFragmentModel getFragmentModel() {
        return fragModel;
    }

    @Override
    public MarkushCheckerRunner getCheckerRunner() {
        return checkerRunner;
    }

    @Override
    public void fix(StructureCheckerResult result) {
        if (checkerRunner != null) {
            if (result != null) {
                checkerRunner.fix(result);
            } else {
                checkerRunner.fix();
            }

            final RgMolecule markush = checkerRunner.getMolecule();

            // Writing the runner's molecule back is how the fix reaches the fragment model.
            fragModel.setMarkush(markush);
        }

    }

    @Override
    public void fixAll() {
        // A null result makes fix call the runner's no-argument fix.
        fix(null);
    }
}

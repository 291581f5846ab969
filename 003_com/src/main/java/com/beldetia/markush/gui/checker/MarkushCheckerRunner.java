package com.beldetia.markush.gui.checker;

import beldetia.checkers.runner.AdvancedCheckerRunner;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.checker.MarkushCheckerFixerRegistry;
import com.beldetia.markush.gui.util.UserSettingsUtils;

/**
 * Class for checking Markush expressions. This runner is specialized for RgMolecules extended with fixing functionality.
 * Checks and fixes can be chosen by the chemical configuration of the class.
 *
 * @see UserSettingsUtils#getMarkushCheckerConfiguration()
 */
public class MarkushCheckerRunner extends AdvancedCheckerRunner {

    public MarkushCheckerRunner() {
        super(UserSettingsUtils.getMarkushCheckerConfiguration(), MarkushCheckerFixerRegistry.getFactory());
        // Configuration errors are ignored so that invalid checkers do not stop the run.
        // FixerPanel reports them through InvalidChecker entries.
        this.setIgnoreConfigurationErrors(true);
    }

    @Override
    public void setMolecule(Molecule molecule) {
        // Only RgMolecule is accepted, which is what lets getMolecule cast without failing.
        // Passing null also throws.
        if (!(molecule instanceof RgMolecule)) {
            throw new IllegalArgumentException("This implementation only supports RgMolecule instances.");
        }
        super.setMolecule(molecule);
    }

    @Override
    public RgMolecule getMolecule() {
        return (RgMolecule) molecule;
    }
}

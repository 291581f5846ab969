package com.beldetia.markush.gui.checker;

import beldetia.checkers.runner.AdvancedCheckerRunner;
import beldetia.struc.Molecule;

import com.beldetia.markush.gui.util.UserSettingsUtils;

/**
 * Class for checking rows in StructureTableModel. This runner is specialized to compound table checking. Checks can be chosen by the chemical configuration of the class.
 *
 * @see UserSettingsUtils#getCompoundCheckerConfiguration()
 */
public class StructureTableCheckerRunner extends AdvancedCheckerRunner {

    /**
     * Unlike MarkushCheckerRunner, no fixer registry is passed here. Configuration errors are
     * ignored in the same way.
     */
    public StructureTableCheckerRunner(){
        super(UserSettingsUtils.getCompoundCheckerConfiguration());
        this.setIgnoreConfigurationErrors(true);
    }

    /**
     * This only delegates to the superclass, with the same return type.
     */
    @Override
    public Molecule getMolecule() {
        return super.getMolecule();
    }
}

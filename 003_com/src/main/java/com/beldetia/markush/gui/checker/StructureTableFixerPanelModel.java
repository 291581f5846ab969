/*
 * Connects a structure table to the fixer panel. The table's lead-selected row supplies the
 * checker runner that applies fixes. The runner's resulting molecule is then written back into the
 * table at that same row.
 */
package com.beldetia.markush.gui.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import com.beldetia.markush.gui.structures.model.StructureTableModel;

public class StructureTableFixerPanelModel implements FixerPanelModel {
    private final StructureTableModel tableModel;

    public StructureTableFixerPanelModel(StructureTableModel model) {
        this.tableModel = model;
    }

    @Override
    public StructureTableCheckerRunner getCheckerRunner() {
        int index = tableModel.getSelectionModel().getLeadSelectionIndex();
        // Returns null when there is no lead selection (-1) or when the index is past the table's
        // size, and then fix does nothing.
        return (index > -1 && index < tableModel.size()) ? tableModel.getRow(index).getCheckerRunner() : null;
    }

    @Override
    public void fix(StructureCheckerResult result) {
        StructureTableCheckerRunner checkerRunner = getCheckerRunner();
        if (checkerRunner != null) {
            if (result != null) {
                checkerRunner.fix(result);
            } else {
                // A null result means the runner fixes everything; fixAll relies on this.
                checkerRunner.fix();
            }
            Molecule molecule = checkerRunner.getMolecule();
            int index = tableModel.getSelectionModel().getLeadSelectionIndex();
            tableModel.setMolecule(index, molecule, null);
        }
    }

    @Override
    public void fixAll() {
        fix(null);
    }
}

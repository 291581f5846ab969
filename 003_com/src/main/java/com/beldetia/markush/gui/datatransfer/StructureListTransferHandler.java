/*
 * Connects a structure list table to molecule copy, drag and paste. Export takes the selected
 * rows, a move inside the table reorders rows, and an import loads the source's molecules and
 * appends them or replaces the table contents. After a reorder or an import, the selection is set
 * to the rows just moved or added so the user sees the result.
 */
package com.beldetia.markush.gui.datatransfer;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.document.ReferenceProviderService;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.model.StructureTableModelImporter;
import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.gui.util.IndexBiMap;

import java.util.List;

import javax.swing.JComponent;

public class StructureListTransferHandler extends MoleculeTransferHandler<StructureListEditorComponent> {

    @Override
    final Class<StructureListEditorComponent> getComponentClass() {
        return StructureListEditorComponent.class;
    }

    @Override
    protected MoleculeTransferable createTransferable(JComponent c) {
        StructureListEditorComponent component = getComponent(c);
        List<Molecule> molecules = component.getTableModel().exportSelectedRows();
        // Returning null when no rows are selected means there is nothing to export.
        return !molecules.isEmpty()
                ? new MoleculeTransferable(MoleculeSource.SourceType.STRUCTURE_LIST, component, molecules)
                : null;
    }

    @Override
    boolean reorderMolecules(TransferInfo<StructureListEditorComponent> info, IndexBiMap indexMapping,
            int newIndexOfFirstMoved, int newIndexOfLastMoved) {
        StructureListEditorComponent component = info.getComponent();
        StructureTableModel tableModel = component.getTableModel();
        tableModel.reorderRows(indexMapping);
        // Rows are reordered first, and then selected, because the given indices are positions
        // after the move.
        tableModel.getSelectionModel().setSelectionInterval(newIndexOfFirstMoved, newIndexOfLastMoved);
        return true;
    }

    @Override
    boolean importMolecules(TransferInfo<StructureListEditorComponent> info, MoleculeSource input) {
        StructureListEditorComponent component = info.getComponent();
        // This result is passed to loadMolecules, and it also decides whether reference linking
        // runs below.
        boolean sameProject = info.acceptContextKey(input.getContextKey());
        boolean fromFiles = input.getSourceType() == MoleculeSource.SourceType.EXTERNAL_FILES;
        List<Molecule> molecules = input.loadMolecules(false, sameProject);
        if (TransferHandlerUtil.isAllEmpty(molecules)) {
            return false;
        }

        DialogHandler.AdditionMode mode = DialogHandler.AdditionMode.APPEND;
        // The append-or-replace dialog appears only for file imports into a non-empty table; every
        // other import appends, and Cancel aborts the import.
        if (fromFiles && component.getTableModel().size() != 0) {
            mode = DialogHandler.showStructureAdditionModeDialog(component::getDialogParent);
            if (mode == DialogHandler.AdditionMode.CANCEL) {
                return false;
            }
        }
        if (!sameProject && ReferenceProviderService.isDefined()) {
            ReferenceProviderService.getInstance().linkMolecules(component.getContextKey(), molecules);
        }

        int imported = StructureTableModelImporter.create()
                .setFilterUnsupportedStructures(true)
                .setFilterDuplicateStructures(true)
                .setAddNewColumns(true)
                .setReplaceContents(mode == DialogHandler.AdditionMode.REPLACE)
                .setDialogParent(component::getDialogParent)
                .importAll(component.getTableModel(), molecules, false);

        if (imported > 0) {
            int size = component.getTableModel().size();
            // This assumes imported rows land at the end: with 10 rows after importing 3, rows 7
            // to 9 are selected.
            component.getTableModel().getSelectionModel()
                    .setSelectionInterval(size - imported, size - 1);
        }
        // Returns true even when the importer added nothing, for example when every structure was
        // filtered out as a duplicate.
        return true;
    }

}

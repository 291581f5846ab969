/*
 * Lets a component backed by a structure table model take its context key and its import
 * permission from that model.
 */
package com.beldetia.markush.gui.datatransfer;

import com.beldetia.markush.gui.structures.model.StructureTableModel;

public interface StructureListEditorComponent extends MoleculeComponent {

    StructureTableModel getTableModel();

    @Override
    default String getContextKey() {
        return getTableModel().getContextKey();
    }

    @Override
    default boolean acceptImport() {
        return getTableModel().isEditable();
    }
}

/*
 * Molecule component backed by a fragment model: the model supplies the context key and, through
 * its editable flag, whether imports are accepted, while getTargetRgroupId names the import
 * target.
 */
package com.beldetia.markush.gui.datatransfer;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

import java.util.List;

public interface FragmentEditorComponent extends MoleculeComponent {

    GuiFragmentModel getFragmentModel();

    int getTargetRgroupId();

    List<Molecule> getSelectedFragments();

    @Override
    default String getContextKey() {
        return getFragmentModel().getContextKey();
    }

    @Override
    default boolean acceptImport() {
        return getFragmentModel().isEditable();
    }
}

/*
 * Fragment editor as a transfer participant: its context key comes from the fragment model, and
 * imports are accepted only while that model is editable.
 */
package com.beldetia.markush.datatransfer;

import beldetia.struc.Molecule;

import com.beldetia.markush.editor.model.GuiFragmentModel;

import java.util.List;

public interface FragmentEditorComponent extends MoleculeComponent {

    public GuiFragmentModel getFragmentModel();

    public int getTargetRgroupId();

    public List<Molecule> getSelectedFragments();

    @Override
    default String getContextKey() {
        return getFragmentModel().getContextKey();
    }

    @Override
    default boolean acceptImport() {
        return getFragmentModel().isEditable();
    }
}

/*
 * Copy-only source that exports the fragment model's whole Markush as a one-element list, or
 * nothing when it is empty; it declares no import methods.
 */
package com.beldetia.markush.gui.datatransfer;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

public class MarkushTransferHandler extends BaseTransferHandler<FragmentEditorComponent> {

    @Override
    Class<FragmentEditorComponent> getComponentClass() {
        return FragmentEditorComponent.class;
    }

    @Override
    protected MoleculeTransferable createTransferable(JComponent c) {
        FragmentEditorComponent component = getComponent(c);
        RgMolecule markush = component.getFragmentModel().getMarkush();
        List<Molecule> list = Collections.singletonList(markush);

        // An empty Markush gives a null transferable, so nothing is exported.
        return !markush.isEmpty() ?
                new MoleculeTransferable(MoleculeSource.SourceType.MARKUSH, component, list) :
                null;
    }
}

/*
 * Copy-only handler that exports an editor's entire Markush structure as a one-element molecule
 * list tagged MARKUSH. An empty Markush yields null, so nothing is offered for transfer.
 */
package com.beldetia.markush.datatransfer;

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
    protected MoleculeTransferable createTransferable(JComponent target) {
        FragmentEditorComponent component = getComponent(target);
        RgMolecule markush = component.getFragmentModel().getMarkush();
        List<Molecule> list = Collections.singletonList(markush);
        return !markush.isEmpty() ? new MoleculeTransferable(MoleculeSource.SourceType.MARKUSH, component, list) : null;
    }
}

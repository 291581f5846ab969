/*
 * Supports dragging fragments out of a fragment editor component but never dropping them.
 * `getSourceActions` offers only `COPY`, and every import overload refuses. `createTransferable`
 * asks the source component for its selected fragments and wraps them in a `MoleculeTransferable`.
 */
package com.beldetia.markush.ijc.datatransfer;

import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * {@code TransferHandler} for dragging and drop fragments between components
 * of fragment editor.  This class supports only drag and exporting actions.
 *
 * @deprecated
 */
@Deprecated
public final class FragmentTransferHandler extends TransferHandler {

    @Override
    public int getSourceActions(JComponent comp) {
        return COPY;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // Both `canImport` overloads and both `importData` overloads return false, so this handler
        // never accepts a drop on any component.
        return false;
    }

    @Override
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        return false;
    }

    @Override
    public boolean importData(JComponent comp, Transferable t) {
        return false;
    }

    @Override
    public boolean importData(TransferSupport support) {
        return false;
    }

    @Override
    protected MoleculeTransferable createTransferable(JComponent comp) {
        // The source component must implement `FragmentEditorComponent`; any other component fails
        // here with a `ClassCastException`.
        FragmentEditorComponent editorComp = (FragmentEditorComponent) comp;
        List<Molecule> fragments = editorComp.getSelectedFragments();
        // With no selected fragments this returns null, and Swing then starts no transfer.
        return !fragments.isEmpty() ? new MoleculeTransferable(fragments) : null;
    }

}

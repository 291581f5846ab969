/*
 * Pairs a molecule component with the Swing transfer support of one transfer. Handler code reaches
 * the target component, the transferred data, the drop state and the drop location through this
 * one object.
 */
package com.beldetia.markush.gui.datatransfer;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Optional;

import javax.swing.TransferHandler;

class TransferInfo<C extends MoleculeComponent> {

    private final C component;

    private final TransferHandler.TransferSupport support;

    TransferInfo(C component, TransferHandler.TransferSupport support) {
        this.component = component;
        this.support = support;
    }

    final C getComponent() {
        return component;
    }

    final Component getDialogParent() {
        return component.getDialogParent();
    }

    final boolean acceptContextKey(Optional<String> contextKey) {
        // An absent context key is never accepted; a present one is accepted only if the component
        // accepts it.
        return contextKey.map(component::acceptContextKey).orElse(false);
    }

    int getDropIndex() {
        // Valid only for drops, because TransferSupport.getDropLocation throws for a transfer that
        // is not a drop.
        return component.convertToModelIndex(support.getDropLocation());
    }

    boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        return support.isDataFlavorSupported(dataFlavor);
    }

    Transferable getTransferable() {
        return support.getTransferable();
    }

    boolean isDrop() {
        return support.isDrop();
    }

    void setShowDropLocation(boolean showDropLocation) {
        support.setShowDropLocation(showDropLocation);
    }

    void setDropAction(int dropAction) {
        support.setDropAction(dropAction);
    }

}

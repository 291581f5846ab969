/*
 * Component contract for molecule transfers: dialog parent, import permission and optional
 * reordering. Reordering is off by default, and its two index methods throw
 * UnsupportedOperationException unless a component overrides them.
 */
package com.beldetia.markush.datatransfer;

import java.awt.Component;
import java.util.List;

import javax.swing.TransferHandler;

interface MoleculeComponent extends ContextSupport {

    Component getDialogParent();

    boolean acceptImport();

    default boolean isReorderSupported() {
        return false;
    }

    default boolean isDropLocationVisibleWhenNotReordering() {
        return true;
    }

    default List<Integer> getIndicesToReorder() {
        throw new UnsupportedOperationException();
    }

    default int convertToModelIndex(TransferHandler.DropLocation location) {
        throw new UnsupportedOperationException();
    }
}

/*
 * Target of molecule imports, giving a dialog parent and an accept flag. Reordering is off by
 * default, and the two reorder methods throw unless an implementation overrides them.
 */
package com.beldetia.markush.gui.datatransfer;

import java.awt.Component;
import java.util.List;

import javax.swing.TransferHandler;

interface MoleculeComponent extends ContextSupport {

    boolean acceptImport();

    Component getDialogParent();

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

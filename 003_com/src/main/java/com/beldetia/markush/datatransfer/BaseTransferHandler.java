/*
 * Common base for Swing transfer handlers tied to one component type C. Subclasses name that type
 * and build the transferable, while this class limits exports to copying and turns a wrong
 * component type into an IllegalArgumentException.
 */
package com.beldetia.markush.datatransfer;

import java.awt.Component;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

abstract class BaseTransferHandler<C> extends TransferHandler {

    abstract Class<C> getComponentClass();

    @Override
    protected abstract Transferable createTransferable(JComponent c);

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    final C getComponent(Component c) {
        try {
            return getComponentClass().cast(c);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("This transfer handler can only be used with " + getComponentClass() + ".");
        }
    }
}

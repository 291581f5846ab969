/*
 * Base Swing transfer handler: subclasses name the component type they serve and build the
 * transferable, and copy is the only source action offered here.
 */
package com.beldetia.markush.gui.datatransfer;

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
            // A null component passes the cast and comes back as null, while a component of any
            // other type becomes an IllegalArgumentException.
            return getComponentClass().cast(c);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("This transfer handler can only be used with " + getComponentClass() + ".");
        }
    }
}

package com.beldetia.markush.gui.common.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * An extended {@link MouseAdapter} which handles mouse popup and left double click events.
 */
public class ExtendedMouseAdapter extends MouseAdapter {

    // methods

    @Override
    public final void mouseClicked(final MouseEvent e) {
        // The double-click hook runs first. Every click, including the second click of a double
        // click, still reaches mouseClicked0.
        if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 2)) { // test doubleLeftClicked
            mouseDoubleLeftClicked(e);
        }
        // The mouse methods are final, so subclasses extend through the methods ending in 0.
        mouseClicked0(e);
    }

    /**
     * Equivalent to {@link MouseAdapter#mouseClicked(MouseEvent)}.
     * 
     * @param e mouse event
     */
    public void mouseClicked0(final MouseEvent e) {
        // extension point
    }

    @Override
    public final void mousePressed(final MouseEvent e) {
        // The popup trigger is checked on both press and release because platforms differ on which
        // event carries it.
        if (e.isPopupTrigger()) { // test popupTriggered
            mousePopupTriggered(e);
        }
        mousePressed0(e);
    }

    /**
     * Equivalent to {@link MouseAdapter#mousePressed(MouseEvent)}.
     * 
     * @param e mouse event
     */
    public void mousePressed0(final MouseEvent e) {
        // extension point
    }

    @Override
    public final void mouseReleased(final MouseEvent e) {
        if (e.isPopupTrigger()) { // test popupTriggered
            mousePopupTriggered(e);
        }
        mouseReleased0(e);
    }

    /**
     * Equivalent to {@link MouseAdapter#mouseReleased(MouseEvent)}.
     * 
     * @param e mouse event
     */
    public void mouseReleased0(final MouseEvent e) {
        // extension point
    }

    /**
     * Action when mouse double left-clicked.
     * 
     * @param e mouse event
     */
    public void mouseDoubleLeftClicked(final MouseEvent e) {
        // extension point
    }

    /**
     * Action when popup menu should pop up.
     * 
     * @param e mouse event
     */
    public void mousePopupTriggered(final MouseEvent e) {
        // extension point
    }
}

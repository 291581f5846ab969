/*
 * Turns MouseAdapter's click, press and release callbacks into final dispatchers. A left double
 * click also calls mouseDoubleLeftClicked, and a press or release that is a popup trigger also
 * calls mousePopupTriggered. Each dispatcher then calls its matching "1" hook. Subclasses override
 * these hooks instead of the final methods. The popup check runs on both press and release because
 * platforms differ in which of these events is the popup trigger.
 */
package com.beldetia.markush.gui.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * MouseAdapter with extended mouse methods.
 */
public class ExtendedMouseAdapter extends MouseAdapter {

    @Override
    final public void mouseClicked(MouseEvent e) {
        // Only a click count of exactly 2 counts, so the third event of a triple click (count 3)
        // does not fire the double-click hook again.
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
            mouseDoubleLeftClicked(e);
        }
        mouseClicked1(e);
    }

    public void mouseClicked1(MouseEvent e) {}

    final public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            mousePopupTriggered(e);
        }
        mousePressed1(e);
    }

    public void mousePressed1(MouseEvent e) {}

    final public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            mousePopupTriggered(e);
        }
        mouseReleased1(e);
    }

    public void mouseReleased1(MouseEvent e) {}

    public void mouseDoubleLeftClicked(MouseEvent e) {}

    public void mousePopupTriggered(MouseEvent e) {}

}

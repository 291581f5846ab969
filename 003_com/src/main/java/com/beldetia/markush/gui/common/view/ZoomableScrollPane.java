/*
 * Scroll pane that turns Ctrl plus mouse wheel into zoom requests for a pluggable handler and
 * leaves other wheel events to normal scrolling.
 */
package com.beldetia.markush.gui.common.view;

import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Scroll pane that handles scrolling and zooming.
 *
 */
public class ZoomableScrollPane extends JScrollPane {

    private ZoomHandler zoomHandler;

    public ZoomableScrollPane(JComponent component) {
        super(component);
        // The default handler does nothing, so Ctrl-wheel is swallowed without scrolling.
        zoomHandler = e -> {};
    }

    public ZoomableScrollPane(JComponent component, ZoomHandler zoomHandler) {
        super(component);
        this.zoomHandler = zoomHandler;
    }

    @Override
    protected void processMouseWheelEvent(final MouseWheelEvent e) {
        // Negative rotation (wheel away from the user) means IN, and positive means OUT; the event
        // is not passed on, so the view does not scroll.
        if (e.isControlDown()) {
            zoomHandler.handleZoomEvent(e.getWheelRotation() < 0 ? Zoom.IN : Zoom.OUT);
        } else {
            super.processMouseWheelEvent(e);
        }
    }

    public enum Zoom {
        IN, OUT
    }

    @FunctionalInterface
    public interface ZoomHandler {
        void handleZoomEvent(Zoom zoom);
    }

    public void setZoomHandler(final ZoomHandler zoomHandler) {
        // Null is refused here, so the field set through this setter always has a handler.
        if (zoomHandler == null) {
            throw new IllegalArgumentException("ZoomHandler cannot be null.");
        }
        this.zoomHandler = zoomHandler;
    }

}

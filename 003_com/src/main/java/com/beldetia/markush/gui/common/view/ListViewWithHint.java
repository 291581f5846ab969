package com.beldetia.markush.gui.common.view;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * The ListViewWithHint is a List that can display a hint text in the background (e.g. when a list is empty). The hint
 * can be set using setEmptyListHint.
  */
public class ListViewWithHint<E> extends JList<E> {
    
    private static final long serialVersionUID = -286016896156168056L;

    private String emptyListHint = null;

    /**
     * Creates an empty JList with no hint.
     */
    public ListViewWithHint() {
        super();
    }

    /**
     * Creates the JList with the given model and no hint.
     *
     * @param dataModel the model to use for the list
     */
    public ListViewWithHint(final ListModel<E> dataModel) {
        super(dataModel);
    }

    /**
     * Sets the hint which is displayed during the empty list.
     *
     * @param hint the hint which will be displayed when the list is empty
     */
    public void setEmptyListHint(final String hint) {
        this.emptyListHint = hint;
    }

    /**
     * Gets the hint which is displayed during the empty list
     *
     * @return The hint
     */
    public String getEmptyListHint(final String hint) {
        return this.emptyListHint;
    }

    /**
     * Paints the list and if the list is empty and the hint is set then the hint is also painted.
     *
     * @param g the graphics object to paint on
     */
    @Override
    public void paint(final Graphics g) {

        // The hint is drawn after the list's own painting so that it lies on top of the empty
        // background.
        super.paint(g);

        // A null hint is never drawn. A set hint is drawn only while the model is empty.
        if (emptyListHint != null && getModel().getSize() == 0) {
            drawCenteredString(g, emptyListHint, getWidth(), getHeight());
        }
    }

    /**
     * Paints the hint on the graphics' coordinate system for the rect (0, 0, width, height).
     *
     * @param g the graphics object to paint on
     * @param s the string to paint
     * @param width the width of the visible content area
     * @param height the height of the visible content area
     */
    private static void drawCenteredString(final Graphics g, final String s, final int width, final int height) {

        // create a new graphics and revert the changes applied to it by the paint of the jlist
        Graphics2D g2 = (Graphics2D) g.create();

        try {
            g2.setColor(Color.LIGHT_GRAY);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // calculate the location
            FontMetrics fm = g2.getFontMetrics();
            int fontHeight = fm.getAscent() + fm.getDescent();
            // Centered horizontally, but never closer than one font height to the left edge.
            // Example: width 200 and text width 120 give x = 40. Text width 300 would give -50, so
            // x becomes the font height instead.
            int x = Math.max((width - fm.stringWidth(s)) / 2, fontHeight);
            // The baseline sits at the ascent plus half the free height, never above 0. Example:
            // height 100, ascent 12 and descent 4 give 12 + 42 = 54.
            int y = Math.max(fm.getAscent() + (height - fontHeight) / 2, 0);

            g2.drawString(s, x, y);
        } finally {
            // Only the copy is disposed, so the color and the hint setting do not leak into later
            // painting.
            g2.dispose();
        }
    }
}

package com.beldetia.markush.ijc.view;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Cell renderer for lists of molecules.
 */
@Deprecated
abstract class AbstractMoleculeListCellRenderer extends JPanel implements ListCellRenderer<Molecule> {

    public static final Color SELECTION_MARKER_COLOR = new Color(0x2024F0);
    public static final Color MULTI_OCCURRENCE_MARKER_COLOR = new Color(0x90A0FF);

    protected static final Color SEPARATOR_COLOR = Color.LIGHT_GRAY;
    /** Total spacing (between node and the to the side structure) */
    protected static final int TOTAL_SPACING = 9;

    /** Internal padding of the container (distance between container border and the content rectangle). */
    protected final int padding;
    protected final int spacing;
    protected final int separatorPadding;
    protected final int separatorSpacing;

    protected final Font structureIdFont;

    /** Dimensions of container (the configured size of the markush node) */
    protected int width;
    protected int height;
    /** This should be the rectangle used to draw molecules */
    protected Rectangle innerRect;

    protected final Color background = Color.WHITE;
    
    protected Molecule molecule;

    /**
     * Constructs a renderer with given size and padding values.
     */
    protected AbstractMoleculeListCellRenderer(int width, int height, int nodePadding) {
        this.width = width;
        this.height = height;

        // Minimum padding is set to 1 pixel.
        padding = Math.max(nodePadding, 1);
        // Example: padding 1 gives spacing 7, padding 3 gives 3, and padding 5 would give -1, so
        // it is clamped to 0.
        spacing = Math.max(TOTAL_SPACING - 2 * padding, 0);
        // Never negative, because padding is at least 1.
        separatorPadding = padding - 1;
        // Integer division puts the separator in the middle of the spacing strip; spacing 7 gives
        // 3.
        separatorSpacing = spacing / 2;
        structureIdFont = new JLabel("").getFont();
    }

    @Override
    public Component getListCellRendererComponent(
            JList<? extends Molecule> list,
            Molecule molecule,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {
        this.molecule = molecule;
        // Rebuilt on every call from the current width and height. Example: 100x100 with padding 1
        // gives (1, 1, 98, 98). The preferred width adds spacing so the separator fits to the
        // right of the node.
        innerRect = new Rectangle(padding, padding, width - 2 * padding, height - 2 * padding);
        setPreferredSize(new Dimension(width + spacing, height));
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The molecule is painted first so the separator is drawn over it. The separator is
        // painted on a copy of the graphics context so its colour change does not reach g.
        MoleculeDisplayComponent.paintMolecule(g, innerRect, molecule, background);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            paintSeparatorLine(g2);
        } finally {
            g2.dispose();
        }
    }

    private void paintSeparatorLine(Graphics2D g2) {
        g2.setColor(SEPARATOR_COLOR);
        // Example: width 100 and spacing 7 put the line at x = 103, inside the spacing strip after
        // the node.
        int xPos = (width + separatorSpacing);
        g2.drawLine(xPos, separatorPadding, xPos, height - 1 - separatorPadding);
    }

    /**
     * Draws a flat selection marker in the given color at the corners of a molecule or of a fragment.
     */
    public static void drawSelectionMarker(Graphics g, int x, int y, int width, int height, Color color) {
        // Example: a width of 50 gives corner arms 10 pixels long and 2 pixels thick. The context
        // is clipped and translated to the given box, so coordinates are relative and nothing is
        // painted outside it.
        int markerLength = width / 5;
        int markerWidth = 2;
        Graphics2D g2 = (Graphics2D) g.create(x, y, width, height);
        try {

            // Paint markers to the corners
            g2.setColor(color);
            // top left corner
            g2.fillRect(0, 0, markerLength, markerWidth);
            g2.fillRect(0, 0, markerWidth, markerLength);
            // top right corner
            g2.fillRect(width - markerLength, 0, markerLength, markerWidth);
            g2.fillRect(width - markerWidth, 0, markerWidth, markerLength);
            // bottom left corner
            g2.fillRect(0, height - markerWidth, markerLength, markerWidth);
            g2.fillRect(0, height - markerLength, markerWidth, markerLength);
            // bottom right corner
            g2.fillRect(width - markerLength, height - markerWidth, markerLength, markerWidth);
            g2.fillRect(width - markerWidth, height - markerLength, markerWidth, markerLength);
        } finally {
            g2.dispose();
        }
    }
}

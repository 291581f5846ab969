/*
 * Sizes each molecule list cell and, when the list wraps its cells over more than one line, draws
 * a horizontal separator under each cell. The decision is made per cell in
 * getListCellRendererComponent and read back in paintComponent. width, height, spacing and the
 * separator values come from AbstractMoleculeListCellRenderer.
 */
package com.beldetia.markush.ijc.view;

import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * Draws a JPanel that contains a molecule drawn by MolPrinter.
 */
@Deprecated
class MultilineMoleculeListCellRenderer extends AbstractMoleculeListCellRenderer {

    /**
     * Set on each render call and read by paintComponent.
     */
    private boolean drawHorizontalSeparator;

    /**
     * Creates a list cell renderer that may lay out cells in multiple lines.
     *
     * @param width the cell width
     * @param height the cell height
     * @param nodePadding the spacing between cells
     */
    MultilineMoleculeListCellRenderer(final int width, final int height, final int nodePadding) {
        super(width, height, nodePadding);
    }

    @Override
    public Component getListCellRendererComponent(final JList<? extends Molecule> list,
            final Molecule mol,
            final int index,
            final boolean isSelected,
            final boolean cellHasFocus) {

        super.getListCellRendererComponent(list, mol, index, isSelected, cellHasFocus);
        // A separator is used only when visibleRowCount is 0 and the cells do not fit in one line.
        // Example: 5 cells of width 100 with spacing 10 need 550 pixels, so a 500 pixel inner
        // width gets separators.
        drawHorizontalSeparator = list.getVisibleRowCount() == 0 && !fitsInSingleLine(list);
        // Full spacing below the cell to make room for the separator, otherwise half, e.g. 5 for a
        // spacing of 10.
        final int bottomSpacing = drawHorizontalSeparator ? spacing : (spacing / 2);
        setPreferredSize(new Dimension(width + spacing, height + bottomSpacing));
        return this;
    }

    private boolean fitsInSingleLine(JList<? extends Molecule> list) {
        // The list's width inside its insets, compared with the model size times one cell width
        // plus spacing.
        int currentWidth = SwingUtilities.calculateInnerArea(list, null).width;
        int requiredWidth = list.getModel().getSize() * (width + spacing);
        return currentWidth >= requiredWidth;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            if (drawHorizontalSeparator) {
                g2.setColor(SEPARATOR_COLOR);
                // The line sits separatorSpacing below the cell height and is inset by
                // separatorPadding on both ends.
                final int yPos = height + separatorSpacing;
                g2.drawLine(separatorPadding, yPos, width - 1 - separatorPadding, yPos);
            }
        } finally {
            g2.dispose();
        }
    }
}

package com.beldetia.markush.gui.common.view;

import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * Can render a cell in a {@link JList} with a fixed width and height. Each cell has a horizontal separator if the
 * list has no fixed visible row count and its elements do not fit onto a single line, or if separators are
 * requested for all cells.
 */
public class MultilineMoleculeListCellRenderer extends AbstractMoleculeListCellRenderer {

    private final boolean alwaysDrawHorizontalSeparator;
    /**
     * This is set on every getListCellRendererComponent call and read in paintComponent, so it
     * describes the cell configured last.
     */
    private boolean drawHorizontalSeparator;

    /**
     * Constructs the cell.
     * @param width the desired width of the cell (excluding padding)
     * @param height the desired height of the cell
     * @param nodePadding the cell padding
     */
    public MultilineMoleculeListCellRenderer(final int width, final int height, final int nodePadding) {
        this(width, height, nodePadding, false);
    }

    /**
     * Constructs the cell.
     * @param width the desired width of the cell (excluding padding)
     * @param height the desired height of the cell
     * @param nodePadding the cell padding
     * @param alwaysDrawHorizontalSeparator if {@code true}, horizontal lines are drawn for all cells independent of the
     *                                      actual list size
     */
    public MultilineMoleculeListCellRenderer(final int width,
                                             final int height,
                                             final int nodePadding,
                                             final boolean alwaysDrawHorizontalSeparator) {
        super(width, height, nodePadding);
        this.alwaysDrawHorizontalSeparator = alwaysDrawHorizontalSeparator;
    }

    @Override
    public Component getListCellRendererComponent(final JList<? extends Molecule> list,
                                                  final Molecule mol,
                                                  final int index,
                                                  final boolean isSelected,
                                                  final boolean cellHasFocus) {
        super.getListCellRendererComponent(list, mol, index, isSelected, cellHasFocus);
        // separate the rows when the elements wrap onto multiple lines
        drawHorizontalSeparator = alwaysDrawHorizontalSeparator
                || list.getVisibleRowCount() == 0 && !fitsInSingleLine(list);
        // A separator row gets the full spacing below it, otherwise half. Example: spacing 10
        // gives 10 or 5.
        int bottomSpacing = drawHorizontalSeparator
                ? spacing
                : spacing / 2;
        setPreferredSize(new Dimension(width + spacing, height + bottomSpacing));
        return this;
    }

    /**
     * Only checked when the visible row count is 0, which lets a wrapping layout fill the
     * available width.
     */
    private boolean fitsInSingleLine(final JList<? extends Molecule> list) {
        int currentWidth = SwingUtilities.calculateInnerArea(list, null).width;
        // Example: 5 elements with width 100 and spacing 10 need 550 pixels in one line.
        int requiredWidth = list.getModel().getSize() * (width + spacing);
        return currentWidth >= requiredWidth;
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            if (drawHorizontalSeparator) {
                g2.setColor(SEPARATOR_COLOR);
                // The line runs just below the cell's content height, inset by separatorPadding on
                // both sides.
                int yPos = height + separatorSpacing;
                g2.drawLine(separatorPadding, yPos, width - 1 - separatorPadding, yPos);
            }
        } finally {
            g2.dispose();
        }
    }
}

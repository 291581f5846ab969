/*
 * Draws each molecule of the structure list as a square node whose side equals the list's inner
 * height, then writes the 1-based row number in its top-left corner. For each cell it copies the
 * model's display id, validation background and broken-link setting into inherited fields before
 * the superclass builds the component. Painting then uses the state of the cell configured last.
 */
package com.beldetia.markush.structurelist.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.document.ReferenceProviderService;
import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.view.AbstractMoleculeListCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

/**
 * Renders structures in a molecule list.
 */
class StructureListCellRenderer extends AbstractMoleculeListCellRenderer implements ListCellRenderer<Molecule> {

    private static final int NODE_PADDING = 3;

    private final StructureTableModel tableModel;

    StructureListCellRenderer(StructureTableModel tableModel) {
        super(10, 10, NODE_PADDING);
        this.tableModel = tableModel;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Molecule> list, Molecule mol, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        // Square nodes sized to the inner height of the list
        int nodeSize = SwingUtilities.calculateInnerArea(list, null).height;
        width = nodeSize;
        height = nodeSize;
        showBrokenLink = ReferenceProviderService.isDefined();
        showStructureId = tableModel.getDisplayIdColumnName().isPresent();
        structureId = tableModel.getDisplayId(index);
        background = tableModel.getValidationStatus(index).getBackground();
        return super.getListCellRendererComponent(list, mol, index, isSelected, cellHasFocus);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The number is drawn after the structure so it stays on top of the drawing.
        super.paintComponent(g);
        printStructureIndex(g);
    }

    private void printStructureIndex(Graphics g) {
        // Drawing on a copy keeps the colour and hint changes off the shared Graphics. The finally
        // block disposes the copy even if drawing fails.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(Color.DARK_GRAY);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Row numbers are 1-based, so index 0 shows as "1". The baseline is the font ascent
            // below padding + 1, which keeps the text's top just inside the padded corner.
            g2.drawString(String.valueOf(index + 1), padding + 4, padding + g2.getFontMetrics().getAscent() + 1);
        } finally {
            g2.dispose();
        }
    }

}

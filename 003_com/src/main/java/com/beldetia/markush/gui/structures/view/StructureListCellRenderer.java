/*
 * Renders each list entry as a square tile whose side equals the list's inner height. It draws the
 * table model's colored molecule for that index rather than the molecule passed in. Before
 * delegating to the base renderer, it sets the base class's size, broken-link flag, display
 * identifier and background, which comes from the row's validation status. After normal painting,
 * the one-based row number is drawn in the top-left corner.
 */
package com.beldetia.markush.gui.structures.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.common.view.AbstractMoleculeListCellRenderer;
import com.beldetia.markush.gui.document.ReferenceProviderService;
import com.beldetia.markush.gui.structures.model.StructureTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

@SuppressWarnings("WeakerAccess")
class StructureListCellRenderer extends AbstractMoleculeListCellRenderer
    implements ListCellRenderer<Molecule> {
  private static final int NODE_PADDING = 3;

  private final StructureTableModel tableModel;

  StructureListCellRenderer(StructureTableModel tableModel) {
    super(10, 10, NODE_PADDING);
    this.tableModel = tableModel;
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends Molecule> list,
                                                Molecule mol,
                                                int index,
                                                boolean isSelected,
                                                boolean cellHasFocus) {
    // Width and height both take the list's inner height, so each tile is square and scales with
    // the list's height.
    int nodeSize = SwingUtilities.calculateInnerArea(list, null).height;
    // The mol argument is not used; the model's colored molecule at the same index is what gets
    // passed to super.
    Molecule coloredMol = tableModel.getColoredMolecule(index);

    this.width = nodeSize;
    this.height = nodeSize;

    this.showBrokenLink = ReferenceProviderService.isDefined();

    this.showStructureId = tableModel.getDisplayIdColumnName().isPresent();
    this.structureId = tableModel.getDisplayId(index);

    this.background = tableModel.getValidationStatus(index).getBackground();

    // All fields must be set before this call, because the one renderer instance is reused for
    // every cell and would otherwise keep the previous cell's values.
    return super.getListCellRendererComponent(list, coloredMol, index,
                                              isSelected, cellHasFocus);
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    printStructureIndex(g);
  }

  private void printStructureIndex(Graphics g) {
    // Draws on a copy of the graphics so the color and hint changes do not carry over to the
    // caller's context; the copy is released in finally.
    Graphics2D g2 = (Graphics2D)g.create();
    try {
      g2.setColor(Color.DARK_GRAY);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      // index is zero-based, so row 0 shows "1". Adding the font ascent puts the baseline so the
      // text's top sits just inside the padding.
      g2.drawString(String.valueOf(index + 1), padding + NODE_PADDING + 1,
                    padding + g2.getFontMetrics().getAscent() + 1);
    } finally {
      g2.dispose();
    }
  }
}

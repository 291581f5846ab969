/*
 * Base renderer that paints each Molecule of a JList into a cell of fixed width and height. It
 * draws the structure inside a padded rectangle, an optional centred caption holding the structure
 * id, a vertical separator in the gap to the right, and bracket-like corner marks when the cell is
 * selected. getListCellRendererComponent stores the molecule, index and selection and rebuilds
 * innerRect, and paintComponent and paintBorder draw from those fields, so the renderer must be
 * prepared before painting. The caption flag and text, the broken-link flag and the background are
 * protected fields read at paint time.
 */
package com.beldetia.markush.view;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public abstract class AbstractMoleculeListCellRenderer extends JPanel implements ListCellRenderer<Molecule> {

    public static final Color SELECTION_MARKER_COLOR = new Color(0x2024F0);
    public static final Color MULTI_OCCURRENCE_MARKER_COLOR = new Color(0x90A0FF);
    
    protected static final Color SEPARATOR_COLOR = Color.LIGHT_GRAY;
    protected static final int TOTAL_SPACING = 9;
    private static final int STRUCTURE_ID_PADDING = 5;
    private static final int STRUCTURE_ID_MIN_LENGTH = 4;
    private static final double STRUCTURE_ID_CHUNK_MAX_RATIO = 0.9;
    private static final double STRUCTURE_ID_CHUNK_MIN_RATIO = 0.7;

    protected final int padding;
    protected final int spacing;
    protected final int separatorPadding;
    protected final int separatorSpacing;
    protected final Font structureIdFont;

    protected int width;
    protected int height;
    protected Rectangle innerRect;

    protected Color background = Color.WHITE;

    protected Molecule molecule;
    protected int index;
    protected boolean isSelected = false;
    protected boolean showBrokenLink = false;
    protected boolean showStructureId = false;
    protected Optional<String> structureId = Optional.empty();

    public AbstractMoleculeListCellRenderer(int width, int height, int nodePadding) {
        this.width = width;
        this.height = height;
        // Padding is at least 1, and spacing fills the rest of the 9-pixel total but never drops
        // below 0. Example: nodePadding 3 gives padding 3, spacing 3, separatorPadding 2,
        // separatorSpacing 1; nodePadding 0 gives padding 1 and spacing 7.
        padding = Math.max(nodePadding, 1);
        spacing = Math.max(TOTAL_SPACING - 2 * padding, 0);
        separatorPadding = padding - 1;
        separatorSpacing = spacing / 2;
        structureIdFont = new JLabel("").getFont();
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Molecule> list, Molecule molecule, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        this.molecule = molecule;
        this.index = index;
        this.isSelected = isSelected;

        // Rebuilt on each call because width and height are mutable.
        innerRect = new Rectangle(padding, padding, width - 2 * padding, height - 2 * padding);
        // The extra spacing leaves room for the separator line drawn to the right of the molecule
        // area.
        setPreferredSize(new Dimension(width + spacing, height));
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The caption band is one line of the label font plus 5 pixels above and 5 below.
        int structureIdLabelHeight = g.getFontMetrics(structureIdFont).getHeight() + 2 * STRUCTURE_ID_PADDING;
        // With a caption, the molecule area is shortened by the band, and the band sits directly
        // beneath it.
        Rectangle molRect = (showStructureId)
            ? new Rectangle(innerRect.x, innerRect.y, innerRect.width, innerRect.height - structureIdLabelHeight)
            : innerRect;
        MoleculeDisplayComponent.paintMolecule(g, molRect, molecule, background, false, showBrokenLink, null);
        // Drawing on a copy keeps font, colour and antialiasing changes from leaking into the
        // caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            paintStructureId(g2, molRect, structureIdLabelHeight);
            paintSeparatorLine(g2);
        } finally {
            g2.dispose();
        }
    }

    private void paintStructureId(Graphics2D g2, Rectangle molRect, int structureIdLabelHeight) {
        if (!showStructureId) {
            return;
        }
        g2.setColor(background);
        // Clears the band to the background colour, even when no id is present.
        g2.fillRect(molRect.x, molRect.y + molRect.height, molRect.width, structureIdLabelHeight);
        if (structureId.isPresent()) {
            FontMetrics metrics = g2.getFontMetrics(structureIdFont);
            g2.setFont(structureIdFont);
            g2.setColor(Color.BLACK);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            String id = structureId.get();
            int strWidth = metrics.stringWidth(id);
            if (id.length() > STRUCTURE_ID_MIN_LENGTH && strWidth > STRUCTURE_ID_CHUNK_MAX_RATIO * width) {
                // Each pass estimates, from the average character width, how many characters fit
                // in 70% of the width. Example: width 100 and a 20-character id 200 pixels wide
                // (10 per character) exceeds 90, so newLength is 0.7 * 100 / 10 = 7 and the id
                // becomes its first 7 characters plus an ellipsis, which is then measured again.
                while (id.length() > STRUCTURE_ID_MIN_LENGTH && strWidth > STRUCTURE_ID_CHUNK_MAX_RATIO * width) {
                    int newLength = (int) (STRUCTURE_ID_CHUNK_MIN_RATIO * (width / (strWidth / (double) id.length())));
                    // Capping at the length minus 4 makes each pass shorter for ids of 8 or more
                    // characters. The floor of 4 keeps at least four original characters, so below
                    // 8 characters every pass gives a 7-character result.
                    newLength = Math.max(Math.min(newLength, id.length() - STRUCTURE_ID_MIN_LENGTH), STRUCTURE_ID_MIN_LENGTH);
                    String shortened = id.substring(0, newLength) + "...";
                    // Stop once the text cannot be shortened any further
                    if (shortened.equals(id)) {
                        break;
                    }
                    id = shortened;
                    strWidth = metrics.stringWidth(id);
                }
            }
            // Centred horizontally within width; the baseline leaves the font descent, 5 pixels
            // and the bottom padding below the text.
            g2.drawString(id, (width - strWidth) / 2, (height - padding - STRUCTURE_ID_PADDING - metrics.getDescent()));
        }
    }

    private void paintSeparatorLine(Graphics2D g2) {
        g2.setColor(SEPARATOR_COLOR);
        // Half of spacing past the cell width, which is the middle of the gap, inset by
        // separatorPadding at top and bottom.
        int xPos = width + separatorSpacing;
        g2.drawLine(xPos, separatorPadding, xPos, height - 1 - separatorPadding);
    }

    @Override
    protected void paintBorder(Graphics g) {
        super.paintBorder(g);
        if (isSelected) {
            // Drawn one pixel outside innerRect so the marks surround the molecule area.
            drawSelectionMarker(g, innerRect.x - 1, innerRect.y - 1, innerRect.width + 2, innerRect.height + 2, SELECTION_MARKER_COLOR);
        }
    }

    public static void drawSelectionMarker(Graphics g, int x, int y, int width, int height, Color color) {
        // Arms are a fifth of the width on both axes; for example, width 102 gives 20-pixel arms.
        // Each arm is drawn twice, one pixel apart, to make a 2-pixel line.
        final int markerLength = width / 5;
        // The sub-graphics is translated to (x, y) and clipped, so the lines below use coordinates
        // relative to the box.
        Graphics2D g2 = (Graphics2D) g.create(x, y, width, height);
        try {
            g2.setColor(color);
            g2.drawLine(0, 0, markerLength - 1, 0);                        // Top left horizontal part
            g2.drawLine(0, 1, markerLength - 1, 1);                        // Top left horizontal part, wide
            g2.drawLine(0, 0, 0, markerLength - 1);                        // Top left vertical part
            g2.drawLine(1, 0, 1, markerLength - 1);                        // Top left vertical part, wide
            g2.drawLine(width - markerLength, 0, width - 1, 0);            // Top right horizontal part
            g2.drawLine(width - markerLength, 1, width - 1, 1);            // Top right horizontal part, wide
            g2.drawLine(width - 1, 0, width - 1, markerLength - 1);        // Top right vertical part
            g2.drawLine(width - 2, 0, width - 2, markerLength - 1);        // Top right vertical part, wide
            g2.drawLine(0, height - 1, markerLength - 1, height - 1);      // Bottom left horizontal part
            g2.drawLine(0, height - 2, markerLength - 1, height - 2);      // Bottom left horizontal part, wide
            g2.drawLine(0, height - markerLength, 0, height - 1);          // Bottom left vertical part
            g2.drawLine(1, height - markerLength, 1, height - 1);          // Bottom left vertical part, wide
            g2.drawLine(width - markerLength, height - 1, width - 1, height - 1);   // Bottom right horizontal part
            g2.drawLine(width - markerLength, height - 2, width - 1, height - 2);   // Bottom right horizontal part, wide
            g2.drawLine(width - 1, height - markerLength, width - 1, height - 1);   // Bottom right vertical part
            g2.drawLine(width - 2, height - markerLength, width - 2, height - 1);   // Bottom right vertical part, wide
        } finally {
            g2.dispose();
        }
    }
}

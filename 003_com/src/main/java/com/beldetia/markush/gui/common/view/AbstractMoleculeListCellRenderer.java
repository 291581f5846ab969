package com.beldetia.markush.gui.common.view;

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

/**
 * <p>
 *  Abstract base class for cell renderers displaying bordered molecules.
 * </p>
 */
public abstract class AbstractMoleculeListCellRenderer extends JPanel implements ListCellRenderer<Molecule>
{
    /** Color of the marker around the selected element. */
    public static final Color SELECTION_MARKER_COLOR = new Color(0x20, 0x24, 0xf0);
    /** Color of the marker around all the occurrences of an element. */
    public static final Color MULTI_OCCURRENCE_MARKER_COLOR = new Color(0x90, 0xa0, 0xff);

    /** The color of the separator line. */
    protected static final Color SEPARATOR_COLOR = Color.LIGHT_GRAY;
    /** The total spacing between molecule cells. */
    protected static final int TOTAL_SPACING = 9;

    //--------------------------------------------------------------------------
    // Constants for rendering structure IDs
    private static final int STRUCTURE_ID_PADDING = 5;
    private static final int STRUCTURE_ID_MIN_LENGTH = 4;
    // The maximum ratio of the width of the structure ID that can be displayed.
    private static final double STRUCTURE_ID_CHUNK_MAX_RATIO = 0.9;
    // The ratio of the width that a shortened structure ID is cut to.
    private static final double STRUCTURE_ID_CHUNK_MIN_RATIO = 0.7;

    /**
     * <p>
     *  Size in pixels of the space for the border and the padding between image and border.
     * </p>
     * 
     * <p>
     *  Note: should be positive (>0), as some non-zero space is needed to draw the separator line.
     * </p>
     */
    protected final int padding;
    /** Size in pixels of the spacing between the neighboring elements. This is the range for the highlight border. */
    protected final int spacing;
    /** Size in pixels of padding around the separator line. */
    protected final int separatorPadding;
    /**
     * <p>
     *  Size in pixels of spacing where the separator line is drawn.
     * </p>
     * 
     * <p>
     *  Note that the space between cells is separated by two spacing lines (the separator line is
     *  drawn once in every cell), but the whole space is allocated to the second spacing space.
     *  So the first spacing space is just the selection only.
     * </p>
     */
    protected final int separatorSpacing;

    /** Font of the structure id label. */
    protected final Font structureIdFont;

    /** Width in pixels, including the padding. */
    protected int width;
    /** Height in pixels, including the padding. */
    protected int height;
    /** The rectangle inside the border. */
    protected Rectangle innerRect;
    /** The background color. The border space will be filled with this color. */
    protected Color background = Color.WHITE;

    //--------------------------------------------------------------------------
    // Rendering parameters

    /** The molecule being rendered. */
    protected Molecule molecule;
    /** The index of the cell. */
    protected int index;
    /** Whether the element is selected. */
    protected boolean isSelected = false;
    /** Whether to show the broken link label. */
    protected boolean showBrokenLink = false;
    /** Whether to show the structure id label. */
    protected boolean showStructureId = false;
    /** The id of the structure. Used only if showStructureId is TRUE. */
    protected Optional<String> structureId = Optional.empty();

    /**
     * <p>
     *  Constructs a renderer for molecules.
     * </p>
     * 
     * @param width The width of the component including the padding.
     * @param height The height of the component including the padding.
     * @param nodePadding The padding. Must be positive.
     */
    public AbstractMoleculeListCellRenderer(final int width, final int height, int nodePadding)
    {
        super();

        this.width = width;
        this.height = height;
        // Clamped to at least 1, so separatorPadding is never negative and the selection marker,
        // one pixel outside innerRect, stays inside the cell.
        this.padding = Math.max(nodePadding, 1);
        // Spacing is whatever is left of TOTAL_SPACING after padding on both sides, never below 0.
        // For example, padding 3 gives spacing 3, separatorPadding 2 and separatorSpacing 1.
        // Padding 5 or more gives spacing 0.
        this.spacing = Math.max(TOTAL_SPACING - 2 * padding, 0);
        this.separatorPadding = padding - 1;
        this.separatorSpacing = spacing / 2;

        structureIdFont = new JLabel("").getFont();
    }

    @Override
    public Component getListCellRendererComponent(final JList<? extends Molecule> list, final Molecule molecule,
            final int index, final boolean isSelected, final boolean cellHasFocus)
    {
        this.molecule = molecule;
        this.index = index;
        this.isSelected = isSelected;
        // Rebuilt on every call, so a change to width or height takes effect with the next
        // rendered cell.
        this.innerRect = new Rectangle(padding, padding, width - 2 * padding, height - 2 * padding);

        // The extra strip to the right of the cell is where the separator line is painted. For
        // example, width 100 and spacing 3 give a preferred width of 103.
        setPreferredSize(new Dimension(width + spacing, height));
        return this;
    }

    @Override
    protected void paintComponent(final Graphics g)
    {
        // The label strip is one text line plus padding above and below it. The molecule area
        // shrinks by this height only when the id is shown.
        int structureIdLabelHeight = g.getFontMetrics(structureIdFont).getHeight() + 2 * STRUCTURE_ID_PADDING;
        Rectangle molRect = showStructureId
                ? new Rectangle(innerRect.x, innerRect.y, innerRect.width, innerRect.height - structureIdLabelHeight)
                : innerRect;

        MoleculeDisplayComponent.paintMolecule(g, molRect, molecule, background, false, showBrokenLink, null);

        // Works on a copy so that color, font and hint changes do not leak into the caller's
        // graphics. The copy is disposed even if painting throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            paintStructureId(g2, molRect, structureIdLabelHeight);
            paintSeparatorLine(g2);
        }
        finally
        {
            g2.dispose();
        }
    }

    private void paintStructureId(final Graphics2D g2, final Rectangle molRect, final int structureIdLabelHeight)
    {
        if (!showStructureId)
        {
            return;
        }

        g2.setColor(background);
        // Clears the label strip under the molecule even when there is no id to draw.
        g2.fillRect(molRect.x, molRect.y + molRect.height, molRect.width, structureIdLabelHeight);

        if (this.structureId.isPresent())
        {
            FontMetrics metrics = g2.getFontMetrics(structureIdFont);
            g2.setFont(structureIdFont);
            g2.setColor(Color.BLACK);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // Add ellipsis when the structure ID is too long
            String id = this.structureId.get();
            int strWidth = metrics.stringWidth(id);
            // Shortens the id while it is wider than 90% of the cell width, but never below 4
            // characters. Each pass keeps at most length minus 4 characters and adds three dots,
            // so the string loses at least one character per pass and the loop ends.
            while (id.length() > STRUCTURE_ID_MIN_LENGTH + 3 && strWidth > STRUCTURE_ID_CHUNK_MAX_RATIO * width)
            {
                // The target length is the number of average-width characters that fill 70% of the
                // cell. For example, width 200 and 50 characters taking 400 pixels (8 per
                // character) give 0.7 * 25 = 17, so the id becomes its first 17 characters plus
                // "...".
                int newLength = (int) (STRUCTURE_ID_CHUNK_MIN_RATIO * (width / ((double) strWidth / id.length())));
                newLength = Math.max(Math.min(newLength, id.length() - STRUCTURE_ID_MIN_LENGTH),
                        STRUCTURE_ID_MIN_LENGTH);
                id = id.substring(0, newLength) + "...";
                strWidth = metrics.stringWidth(id);
            }

            // Centered on the full cell width, not on innerRect. The baseline is placed so the
            // descent ends STRUCTURE_ID_PADDING above the bottom padding.
            g2.drawString(id, (width - strWidth) / 2, height - padding - STRUCTURE_ID_PADDING - metrics.getDescent());
        }
    }

    private void paintSeparatorLine(final Graphics2D g2)
    {
        g2.setColor(SEPARATOR_COLOR);
        // Falls in the spacing strip added to the preferred width, near its middle, and is inset
        // by separatorPadding at top and bottom. For example, width 100 and spacing 3 draw at x
        // 101.
        int xPos = width + separatorSpacing;
        g2.drawLine(xPos, separatorPadding, xPos, height - 1 - separatorPadding);
    }

    @Override
    protected void paintBorder(final Graphics g)
    {
        super.paintBorder(g);

        if (isSelected)
        {
            // The marker frame is one pixel larger than innerRect on every side, so it lies in the
            // padding.
            drawSelectionMarker(g, innerRect.x - 1, innerRect.y - 1, innerRect.width + 2, innerRect.height + 2,
                    SELECTION_MARKER_COLOR);
        }
    }

    /**
     * <p>
     *  Paints markers on the corners of a rectangle.
     * </p>
     *
     * @param g The graphics to paint with.
     * @param x The x position of the border.
     * @param y The y position of the border.
     * @param width The width of the border and marker.
     * @param height The height of the border and the marker.
     * @param color The color of the marker.
     */
    public static void drawSelectionMarker(final Graphics g, final int x, final int y, final int width,
            final int height, final Color color)
    {
        // Every arm, vertical ones included, is a fifth of the width. For example, width 102 gives
        // 20-pixel arms.
        int markerLength = width / 5;

        // The clipped, translated copy lets the corners be drawn at 0..width-1 and 0..height-1.
        // Each arm is two pixels thick, growing inward from the edge.
        Graphics2D g2 = (Graphics2D) g.create(x, y, width, height);
        try
        {
            g2.setColor(color);
            g2.drawLine(0, 0, markerLength - 1, 0);
            g2.drawLine(0, 1, markerLength - 1, 1);
            g2.drawLine(0, 0, 0, markerLength - 1);
            g2.drawLine(1, 0, 1, markerLength - 1);

            g2.drawLine(width - markerLength, 0, width - 1, 0);
            g2.drawLine(width - markerLength, 1, width - 1, 1);
            g2.drawLine(width - 1, 0, width - 1, markerLength - 1);
            g2.drawLine(width - 2, 0, width - 2, markerLength - 1);

            g2.drawLine(0, height - 1, markerLength - 1, height - 1);
            g2.drawLine(0, height - 2, markerLength - 1, height - 2);
            g2.drawLine(0, height - markerLength, 0, height - 1);
            g2.drawLine(1, height - markerLength, 1, height - 1);

            g2.drawLine(width - markerLength, height - 1, width - 1, height - 1);
            g2.drawLine(width - markerLength, height - 2, width - 1, height - 2);
            g2.drawLine(width - 1, height - markerLength, width - 1, height - 1);
            g2.drawLine(width - 2, height - markerLength, width - 2, height - 1);
        }
        finally
        {
            g2.dispose();
        }
    }
}

/*
 * vim:set expandtab softtabstop=4 shiftwidth=4:
 */

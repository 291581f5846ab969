package com.beldetia.markush.gui.common.view;

import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.document.DocumentReferenceUtils;
import com.beldetia.markush.gui.util.MolPrinterFactory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Displays a structure in two dimensions.
 */
public class MoleculeDisplayComponent extends JPanel {

    private static final Image DUPLICATE_ICON = Icons.getIcon("chemcurator/duplicate_mol_red16.png").getImage();
    private static final Image BROKEN_LINK_ICON = Icons.getIcon("chemcurator/missing_reference16.png").getImage();
    
    private Molecule molecule = null;
    private boolean showDuplicate = false;
    private boolean showBrokenLink = false;
    private Image structureCheckerError = null;

    public MoleculeDisplayComponent() {
        this(null);
    }

    /**
     * Creates a component to display the molecule specified.
     *
     * @param molecule The molecule to display
     */
    public MoleculeDisplayComponent(final Molecule molecule) {
        this.molecule = molecule;
        setBackground(Color.WHITE);
        setOpaque(true);
    }

    /**
     * Retrieves the molecule displayed by this component.
     *
     * @return The displayed molecule.
     */
    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Sets the molecule to be displayed in this component.
     *
     * @param molecule The molecule to be displayed.
     */
    public void setMolecule(final Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Returns if the duplicate icon is shown.
     *
     * @return true if the duplicate icon is shown.
     */
    public boolean isShowDuplicate() {
        return showDuplicate;
    }

    /**
     * Set if the duplicate icon should be shown.
     *
     * @param showDuplicate Set true if the duplicate icon is to be shown.
     */
    public void setShowDuplicate(final boolean showDuplicate) {
        this.showDuplicate = showDuplicate;
    }

    /**
     * Returns if the broken reference icon will be drawn.
     *
     * @return true if the broken reference icon will be drawn.
     */
    public boolean isShowBrokenLink() {
        return showBrokenLink;
    }

    /**
     * Sets if the broken reference icon should be visible.
     *
     * @param showBrokenLink Set true if the broken reference icon should be displayed.
     */
    public void setShowBrokenLink(final boolean showBrokenLink) {
        this.showBrokenLink = showBrokenLink;
    }

    /**
     * Gets the image displayed as a structure checker error marker on the bottom of the component.
     *
     * @return The image which will be displayed, if any.
     */
    public Image getStructureCheckerError() {
        return structureCheckerError;
    }

    /**
     * Sets the image which will be displayed as a structure checker error marker on the bottom of the component.
     *
     * @param structureCheckerError The image to be displayed if any.
     */
    public void setStructureCheckerError(final Image structureCheckerError) {
        this.structureCheckerError = structureCheckerError;
    }

    /**
     * Paints the molecule to the component.
     *
     * @param g The graphics of this component
     */
    @Override
    public void paint(final Graphics g) {
        
        super.paint(g);
        // The inner area excludes the border insets, so the structure and markers never cover the
        // border.
        Rectangle rect = SwingUtilities.calculateInnerArea(this, null);
        // This is drawn after super.paint, so it fills the inner area over whatever the panel
        // painted there.
        paintMolecule(g, rect, molecule, getBackground(), this.showDuplicate, this.showBrokenLink, this.structureCheckerError);

        // if disabled, paint semi-transparent background over it
        if (!isEnabled()) {
            Color bg = getBackground();
            // Alpha 192 of 255 leaves the structure faintly visible. Full opacity would hide it
            // completely.
            Color fadeColor = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 192); // important: add transparency here
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(fadeColor);
            g2.fillRect(rect.x, rect.y, rect.width, rect.height);
            g2.dispose();
        }
    }

    /**
     * Draws only the structure, with none of the duplicate, link or error markers.
     */
    public static void paintMolecule(final Graphics g, final Rectangle rect, final Molecule mol, final Color background) {
        paintMolecule(g, rect, mol, background, false, false, null);
    }

    static void paintMolecule(final Graphics g,
                              final Rectangle rect,
                              final Molecule mol,
                              final Color background,
                              final boolean showDuplicateIcon,
                              final boolean showBrokenLinkIcon,
                              final Image error) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(background);
            // The rectangle is filled with the background before the printer draws the structure
            // on top.
            g2.fillRect(rect.x, rect.y, rect.width, rect.height);

            MolPrinter printer = MolPrinterFactory.newInstance();
            printer.setMol(mol);
            // The scale is taken from the rectangle, so the structure is sized to fit it.
            printer.setScale(printer.maxScale(rect));
            printer.setBackgroundColor(background);
            printer.paint(g2, rect);

            if (showDuplicateIcon) {
                // The duplicate marker goes in the top left corner.
                g2.drawImage(DUPLICATE_ICON, rect.x, rect.y, null);
            }

            // The broken-link marker needs a non-null molecule without a reference property. It is
            // placed at the top right, one pixel down.
            if (showBrokenLinkIcon && mol != null && DocumentReferenceUtils.getReferenceProperty(mol) == null) {
                g2.drawImage(BROKEN_LINK_ICON, rect.x + rect.width - BROKEN_LINK_ICON.getWidth(null) - 1, rect.y + 1, null);
            }

            if (error != null) {
                // Bottom right corner with a one-pixel margin. Example: a 16x16 image in a 100x100
                // rectangle at the origin lands at (83, 83).
                g2.drawImage(error,
                             rect.x + rect.width - error.getWidth(null) - 1,
                             rect.y + rect.height - error.getHeight(null) - 1,
                             null);
            }
        } finally {
            g2.dispose();
        }
    }
}

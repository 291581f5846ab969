/*
 * Paints a molecule scaled to fit a rectangle, both as an opaque white panel for its own molecule
 * and through the static paintMolecule helper that the tree renderer calls with its own rectangle.
 * When the panel is disabled, paint overlays a translucent wash of the background colour.
 */
package com.beldetia.markush.ijc.view;

import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import com.beldetia.markush.ijc.util.MolPrinterFactory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel that displays a molecule drawn by MolPrinter.
 */
@Deprecated
class MoleculeDisplayComponent extends JPanel {

    private Molecule molecule;

    MoleculeDisplayComponent() {
        this(null);
    }

    MoleculeDisplayComponent(Molecule molecule) {
        this.molecule = molecule;
        setBackground(Color.WHITE);
        setOpaque(true);
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public void setMolecule(final Molecule molecule) {
        this.molecule = molecule;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        // The area inside the panel's insets.
        Rectangle rect = SwingUtilities.calculateInnerArea(this, null);
        paintMolecule(g, rect, molecule, getBackground());

        // Emulate the disabled state by fading the painted area
        if (!isEnabled()) {
            Color bg = getBackground();
            // Alpha 192 of 255 lets the drawing show only faintly through.
            Color fadeColor = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 192);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(fadeColor);
            g2.fillRect(rect.x, rect.y, rect.width, rect.height);
            g2.dispose();
        }
    }

    /**
     * Works on a copy of the graphics so colour changes do not leak to the caller, and disposes it
     * in finally even if drawing throws. A new printer per call is set to the largest scale that
     * fits the rectangle.
     */
    public static void paintMolecule(Graphics g, Rectangle rect, Molecule mol, Color background) {
        Graphics2D g2 = (Graphics2D) g.create();

        try {
            g2.setColor(background);
            g2.fillRect(rect.x, rect.y, rect.width, rect.height);
            MolPrinter printer = MolPrinterFactory.newInstance();
            printer.setMol(mol);
            printer.setScale(printer.maxScale(rect));
            printer.setBackgroundColor(background);
            printer.paint(g2, rect);
        } finally {
            g2.dispose();
        }
    }
}

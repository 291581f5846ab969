/*
 * A tooltip whose content is a component tree rather than text: init rebuilds an optional title
 * label plus either a molecule drawing or an "Empty structure." note, while the constructor and
 * clear collapse it to zero size. MarkushTree calls init on every tooltip query, so init skips
 * rebuilding when the same molecule instance and title are passed again. setTipText is overridden
 * to do nothing, so text pushed by Swing does not replace this content.
 */
package com.beldetia.markush.ijc.view;

import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;

/**
 * A tool tip component that renders a molecule with MolPrinter.
 */
@Deprecated
class MoleculeToolTip extends JToolTip {

    /**
     * 360 by 360 when a drawing is shown, 160 by 50 for the empty-structure note.
     */
    private static final Dimension SIZE = new Dimension(360, 360);
    private static final Dimension SIZE_EMPTY_MOL = new Dimension(160, 50);

    private Molecule molecule;
    private String title;

    /**
     * Constructor.
     */
    MoleculeToolTip() {
        init(null, null);
    }

    /**
     * Clears the current tool tip content.
     */
    public void clear() {
        init(null, null);
    }

    /**
     * Updates the current tool tip content.
     *
     * @param molecule the molecule associated with the node.
     * @param title the title.
     */
    public void init(final Molecule molecule, final String title) {
        // The molecule is compared by identity, so an equal but distinct instance still rebuilds;
        // a null molecule always falls through.
        if (molecule != null && this.molecule == molecule && Objects.equals(this.title, title)) {
            return;
        } else {
            this.molecule = molecule;
            this.title = title;

            if (molecule == null) {
                // A null molecule shrinks the tip to zero size.
                setPreferredSize(new Dimension(0, 0));
                return;
            } else {
                setLayout(new BorderLayout());
                setBackground(Color.WHITE);
                removeAll();

                // The title label is omitted when the title is null or blank.
                if (title != null && !title.isBlank()) {
                    final JLabel titleLabel = new JLabel(title, SwingConstants.CENTER);
                    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD).deriveFont(12f));
                    add(titleLabel, BorderLayout.NORTH);
                }

                if (!molecule.isEmpty()) {
                    setPreferredSize(SIZE);
                    final MoleculeDisplayComponent molPanel = new MoleculeDisplayComponent(molecule);
                    add(molPanel, BorderLayout.CENTER);
                } else {
                    setPreferredSize(SIZE_EMPTY_MOL);
                    final JLabel emptyMolLabel = new JLabel("Empty structure.", SwingConstants.CENTER);
                    emptyMolLabel.setForeground(Color.LIGHT_GRAY);
                    add(emptyMolLabel, BorderLayout.CENTER);
                }
                // Makes the layout pick up the new children and size.
                revalidate();
            }
        }
    }

    /**
     * Returns the molecule currently shown.
     *
     * @return the molecule.
     */
    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Ignores the text Swing sets from getToolTipText; the caption is already shown by the title
     * label.
     */
    @Override
    public void setTipText(String tipText) {
    }
}

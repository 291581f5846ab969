/*
 * Draws one R-group fragment as a list cell, with a background set by claim inclusion and hit
 * coloring and a checker status icon in the bottom-right corner. The checker status comes from the
 * model for this renderer's R-group, with indexConverter mapping the list index to the index the
 * model uses. When the static showInclusionLabel switch is on, excluded-capable fragments are
 * returned wrapped in a panel with a "Cl:" claim-number label below. The switch is static, so it
 * applies to every instance at once.
 */
package com.beldetia.markush.gui.editor.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.checker.CheckerStatus;
import com.beldetia.markush.gui.common.view.MultilineMoleculeListCellRenderer;
import com.beldetia.markush.gui.document.ReferenceProviderService;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.hitcoloring.HitColoringUtils;
import com.beldetia.markush.util.ClaimUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.BitSet;
import java.util.function.IntUnaryOperator;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

class FragmentListCellRenderer extends MultilineMoleculeListCellRenderer {

    private static final Color EXCLUDED_BACKGROUND = new Color(216, 216, 216);

    /**
     * Static, so setShowInclusionLabel changes the output of all renderers at once.
     */
    private static boolean showInclusionLabel = false;

    private final GuiFragmentModel fragModel;

    private final int rgroupId;

    private final IntUnaryOperator indexConverter;

    public FragmentListCellRenderer(final GuiFragmentModel fragModel, final int rgroupId,
            final IntUnaryOperator indexConverter, final int nodeSize) {
        super(nodeSize, nodeSize, 1);

        this.fragModel   = fragModel;
        this.rgroupId    = rgroupId;
        this.indexConverter = indexConverter;
    }

    @Override
    public Component getListCellRendererComponent(final JList<? extends Molecule> list,
            final Molecule mol, final int index, final boolean isSelected, final boolean cellHasFocus) {
        // The flag is set before the superclass call, and coloring runs after it.
        showBrokenLink = ReferenceProviderService.isDefined();
        super.getListCellRendererComponent(list, mol, index, isSelected, cellHasFocus);
        initColoring();

        return showInclusionLabel ? getWrapperWithInclusionLabel() : this;
    }

    /**
     * An excluded fragment gets a grey background with no atom coloring. When every atom is a hit,
     * the whole cell uses the hit background instead of per-atom colors. With 5 of 8 atoms hit it
     * gets the non-hit background plus per-atom coloring, and with no hits the default background.
     */
    private void initColoring() {
        if (!fragModel.getCurrentClaim().isIncluded(molecule)) {
            background = EXCLUDED_BACKGROUND;
            HitColoringUtils.createDocumentWithoutColoring(molecule);
            return;
        }

        final int hitAtomCount = HitColoringUtils.getHitAtomCount(molecule);

        // The isEmpty check keeps a molecule with no atoms, where 0 equals 0, from counting as a
        // full hit.
        if (hitAtomCount == molecule.getAtomCount() && !molecule.isEmpty()) {
            background = HitColoringUtils.HIT_BACKGROUND;
            HitColoringUtils.createDocumentWithoutColoring(molecule);
        } else {
            background = hitAtomCount > 0
                    ? HitColoringUtils.NON_HIT_BACKGROUND
                    : HitColoringUtils.DEFAULT_BACKGROUND;
            HitColoringUtils.createDocument(molecule);
        }
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);

        // A copy of the graphics context is drawn on and disposed in finally, so the caller's
        // context is left as it was.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            final CheckerStatus checkerStatus = fragModel.getCheckerStatus(rgroupId, indexConverter.applyAsInt(index));
            // The icon is placed 15 px in from the right and bottom edges.
            g2.drawImage(checkerStatus.getImage(), width - 15, height - 15, null);
        } finally {
            g2.dispose();
        }
    }

    /**
     * The plain renderer is returned when the model has no claims or the molecule has no
     * exclusion.
     */
    private Component getWrapperWithInclusionLabel() {
        if (fragModel.hasNoClaims() || !ClaimUtils.hasExclusion(molecule)) {
            return this;
        }

        final BitSet inclusion = ClaimUtils.getInclusionByNumbers(fragModel, molecule);
        final JLabel claimLabel = new JLabel("Cl: " + FragmentListView.convertToGroupedString(inclusion));
        // Label height is 1.5 times the font size in integer math, so a 12-point font gives 18 px.
        claimLabel.setPreferredSize(new Dimension(width, claimLabel.getFont().getSize() * 3 / 2));

        final JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(this, BorderLayout.CENTER);
        panel.add(claimLabel, BorderLayout.SOUTH);

        return panel;
    }

    static void setShowInclusionLabel(final boolean newValue) {
        showInclusionLabel = newValue;
    }

}

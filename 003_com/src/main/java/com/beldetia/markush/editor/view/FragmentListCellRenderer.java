/*
 * Renders each R-group member molecule for a fragment list. The background comes from whether the
 * current claim includes the member and how many of its atoms are hit-colored. A checker status
 * icon is painted in the bottom-right corner. When the shared static flag is on, the cell is
 * wrapped with a label listing the claims that include the member.
 */
package com.beldetia.markush.editor.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.document.ReferenceProviderService;
import com.beldetia.markush.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.checker.CheckerStatus;
import com.beldetia.markush.hitcoloring.HitColoringUtils;
import com.beldetia.markush.util.ClaimUtils;
import com.beldetia.markush.view.MultilineMoleculeListCellRenderer;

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

/**
 * The renderer of the elements shown on the Rgroup menu.
 */
class FragmentListCellRenderer extends MultilineMoleculeListCellRenderer {
    /** The background of excluded members; gray. */
    private static final Color EXCLUDED_BACKGROUND = new Color(216, 216, 216);

    /**
     * Static, so it is shared by every renderer instance and set through setShowInclusionLabel.
     */
    private static boolean showInclusionLabel = false;

    /** The GUI contents model for the menu and members. */
    private final GuiFragmentModel fragModel;
    /** The id of the rgroup this object belongs to. */
    private final int rgroupId;
    /** Converts the list index to the index of the rgroup member. */
    private final IntUnaryOperator indexConverter;

    /**
     * Constructs the renderer.
     */
    public FragmentListCellRenderer(
            final GuiFragmentModel fragModel,
            final int rgroupId,
            final IntUnaryOperator indexConverter,
            final int nodeSize
    ) {
        super(nodeSize, nodeSize, 1);

        this.fragModel = fragModel;
        this.rgroupId = rgroupId;
        this.indexConverter = indexConverter;
    }

    @Override
    public Component getListCellRendererComponent(final JList<? extends Molecule> list, final Molecule mol, final int index, final boolean isSelected, final boolean cellHasFocus) {
        // Refreshed on every render before delegating to super.
        showBrokenLink = ReferenceProviderService.isDefined();

        super.getListCellRendererComponent(list, mol, index, isSelected, cellHasFocus);
        this.initColoring();

        return showInclusionLabel ? this.getWrapperWithInclusionLabel() : this;
    }

    /**
     * Helper method to display hit highlighting for the fragment.
     */
    private void initColoring() {
        // A member excluded by the current claim gets a gray background and no hit coloring,
        // whatever its hits.
        if (!this.fragModel.getCurrentClaim().isIncluded(this.molecule)) {
            this.background = EXCLUDED_BACKGROUND;
            HitColoringUtils.createDocumentWithoutColoring(this.molecule);
            return;
        }

        final int hitAtomCount = HitColoringUtils.getHitAtomCount(this.molecule);

        // A member gets the hit background only when every atom is hit, for example 6 of 6. An
        // empty molecule (0 of 0) falls to the else branch and gets the default background.
        // Partial hits, such as 2 of 6, get the non-hit background with a colored document marking
        // the hit atoms.
        if ((hitAtomCount == this.molecule.getAtomCount()) && !this.molecule.isEmpty()) {
            this.background = HitColoringUtils.HIT_BACKGROUND; // if all atoms are hit
            HitColoringUtils.createDocumentWithoutColoring(this.molecule);
        } else {
            this.background = (hitAtomCount > 0) ? HitColoringUtils.NON_HIT_BACKGROUND : HitColoringUtils.DEFAULT_BACKGROUND;
            HitColoringUtils.createDocument(this.molecule);
        }
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);

        // Draws on a copy that is disposed in finally, so the icon drawing leaves g's state
        // unchanged.
        final Graphics2D graphics2D = (Graphics2D) g.create();
        try {
            // The list index is converted to the member index before looking up that member's
            // checker status.
            final CheckerStatus checkerStatus = this.fragModel.getCheckerStatus(this.rgroupId, this.indexConverter.applyAsInt(this.index));

            // The icon's top-left corner is placed 15 pixels in from the right and bottom edges.
            graphics2D.drawImage(checkerStatus.getImage(), this.width - 15, this.height - 15, null);
        } finally {
            graphics2D.dispose();
        }
    }

    /** Returns a wrapper panel containing this instance and the label denoting the inclusion of the referenced claims. */
    private Component getWrapperWithInclusionLabel() {
        // Without claims, or when the molecule has no exclusion, the bare renderer is returned.
        if (this.fragModel.hasNoClaims() || !ClaimUtils.hasExclusion(this.molecule)) {
            return this;
        }
        final BitSet inclusion = ClaimUtils.getInclusionByNumbers(this.fragModel, this.molecule);
        final JLabel claimLabel = new JLabel("Cl: " + FragmentListView.convertToGroupedString(inclusion));
        // The label height is 1.5 times the font size, for example 18 for a 12-point font.
        claimLabel.setPreferredSize(new Dimension(this.width, claimLabel.getFont().getSize() * 3 / 2));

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

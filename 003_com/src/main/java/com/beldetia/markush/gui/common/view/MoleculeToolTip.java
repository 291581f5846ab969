/*
 * Turns a tooltip into a panel that draws a molecule, with an optional bold title above it, and
 * ignores ordinary tip text. init either shrinks the tip to zero size when there is no molecule,
 * or rebuilds the children and sets the size: 360 by 360 for a non-empty molecule, 160 by 50 with
 * a grey label for an empty one. createToolTipLocation uses the same two heights to place the tip
 * above the visible part of a molecule list.
 */
package com.beldetia.markush.gui.common.view;

import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;

public class MoleculeToolTip extends JToolTip {

    /**
     * Its preferred size is zero, so it takes up no space.
     */
    public static final JToolTip EMPTY_TOOL_TIP = new JToolTip() {
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(0, 0);
        }
    };

    private static final Dimension SIZE = new Dimension(360, 360);
    private static final Dimension SIZE_EMPTY_MOL = new Dimension(160, 50);
    /**
     * 360 times 0.6 gives 216.
     */
    public static final int SIZE_LIMIT_TO_DISPLAY = (int) (SIZE.height * 0.6);

    private Molecule molecule;
    private String title;

    public MoleculeToolTip() {
        init(null, null);
    }

    public MoleculeToolTip(Molecule molecule) {
        init(molecule, null);
    }

    public void clear() {
        init(null, null);
    }

    public void init(Molecule molecule, String title) {
        // Compares both molecule and title by reference, so a title with the same text in a
        // different String object still leads to a rebuild; a null molecule never skips.
        if (molecule != null && this.molecule == molecule && this.title == title) {
            return;
        }
        this.molecule = molecule;
        this.title = title;
        if (molecule == null) {
            // Leaves any children from an earlier call in place and only sets the size to zero.
            setPreferredSize(new Dimension(0, 0));
            return;
        }

        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        // Removes the earlier children so repeated calls do not stack them up.
        removeAll();

        if (StringUtils.isNotBlank(title)) {
            JLabel titleLabel = new JLabel(title, SwingConstants.CENTER);
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD).deriveFont(12f));
            add(titleLabel, BorderLayout.NORTH);
        }

        if (!molecule.isEmpty()) {
            setPreferredSize(SIZE);

            MoleculeDisplayComponent molPanel = new MoleculeDisplayComponent(molecule);
            add(molPanel, BorderLayout.CENTER);
        } else {
            setPreferredSize(SIZE_EMPTY_MOL);

            JLabel emptyMolLabel = new JLabel("Empty structure.", SwingConstants.CENTER);
            emptyMolLabel.setForeground(Color.LIGHT_GRAY);
            add(emptyMolLabel, BorderLayout.CENTER);
        }
        // essential!!!
        revalidate();
    }

    public Molecule getMolecule() {
        return molecule;
    }

    @Override
    public void setTipText(final String tipText) {
        // ignore
    }

    public static Point createToolTipLocation(final JList<Molecule> list, final Point mousePosition) {
        int index = list.locationToIndex(mousePosition);
        if (index == -1) {
            return null;
        }

        Point listElementLocation = list.indexToLocation(index);
        if (listElementLocation == null) {
            return null;
        }

        // Returns null once the mouse is more than the list's height to the right of the cell's
        // left edge; for example, with the cell at x 0 and a list 100 pixels high, a mouse at x
        // 150 gives no location.
        if (mousePosition.x > listElementLocation.x + list.getHeight()) {
            return null;
        }
        int toolTipHeight = list.getModel().getElementAt(index).isEmpty()
                ? SIZE_EMPTY_MOL.height
                : SIZE.height;
        // Places the tip above the visible part of the list, using the same heights as init.
        // Example: visible top 0 and a 360-pixel tip give y = -360.
        return new Point(listElementLocation.x, list.getVisibleRect().y - toolTipHeight);
    }
}

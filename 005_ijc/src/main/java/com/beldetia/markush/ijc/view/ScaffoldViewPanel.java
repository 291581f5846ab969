/*
 * Shows the scaffold molecule with a label under it that gives the estimated size of the
 * enumerated library, refreshed on every selection change. Each refresh wraps a fresh clone of the
 * scaffold in a new MDocument. When showSelection is set, the R-atoms of the selected top-level
 * R-groups are then highlighted through that document. The label text changes pattern when the
 * model holds homology groups.
 */
package com.beldetia.markush.ijc.view;

import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.markush.ijc.model.FragmentSelectionModel;
import com.beldetia.markush.ijc.model.GuiFragmentModel;
import com.beldetia.util.mol.MoleculeUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

@Deprecated
final class ScaffoldViewPanel extends JPanel
{
    static final String EMPTY_MARKUSH = "Markush structure is empty.";

    private static final String LIBRARY_SIZE_PATTERN =
            "<html>Markush library size: %s</html>";

    private static final String LIBRARY_SIZE_HOMOLOGY_PATTERN =
            "<html>Markush library size (without homologies): %s</html>";

    private static final String LIBRARY_SIZE_TOOLTIP =
            "<html>Estimation of the total number of enumerated structures.<br>"
            + "All mathematical combinations of the generic features are considered without any filtering.<br>"
            + "Homology groups are not counted as they may represent infinite number of structures.</html>";

    private final GuiFragmentModel fragModel;
    private final FragmentSelectionModel selectionModel;
    private final boolean showSelection;

    private final MoleculeDisplayComponent molPanel;
    private final JLabel librarySizeLabel;

    ScaffoldViewPanel(final GuiFragmentModel fragModel, boolean showSelection)
    {
        this.fragModel = fragModel;
        this.selectionModel = fragModel.getSelectionModel();
        this.showSelection = showSelection;

        setLayout(new BorderLayout());

        this.molPanel = new MoleculeDisplayComponent(fragModel.getScaffold());
        add(molPanel, BorderLayout.CENTER);

        this.librarySizeLabel = new JLabel("");

        librarySizeLabel.setOpaque(true);
        librarySizeLabel.setBackground(Color.WHITE);
        librarySizeLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

        add(librarySizeLabel, BorderLayout.SOUTH);

        fragModel.addSelectionListener(this::updateDisplay);
        updateDisplay();
    }

    private void updateDisplay()
    {
        // selectRatoms reaches the document created here through getDocument(), so the MDocument
        // must be built before marks are added.
        Molecule scaffold = fragModel.getScaffold().clone();

        new MDocument(scaffold);
        molPanel.setMolecule(scaffold);

        // An empty scaffold shows the gray message without a tooltip instead of a size.
        if (scaffold.isEmpty()) {
            librarySizeLabel.setText(EMPTY_MARKUSH);
            librarySizeLabel.setForeground(Color.LIGHT_GRAY);
            librarySizeLabel.setToolTipText(null);
        } else {
            librarySizeLabel.setText(getLabelText());
            librarySizeLabel.setForeground(Color.BLACK);
            librarySizeLabel.setToolTipText(LIBRARY_SIZE_TOOLTIP);
        }

        if (showSelection) {
            selectRatoms(scaffold);
        }

        // Repainting after selectRatoms makes the newly added checker mark visible.
        repaint();
    }

    private void selectRatoms(Molecule scaffold)
    {
        // Only R-atoms whose R-group number is among the selected top-level ids get marked. The
        // mark carries no bonds and uses one fixed green.
        Set<Integer> rgroupIds = selectionModel.getSelectedTopLevelRgroupIds();
        MolAtom[] ratoms = MoleculeUtils.collectRatoms(scaffold).stream()
                .filter(a -> rgroupIds.contains(a.getRgroup()))
                .toArray(MolAtom[]::new);

        MDocument.CheckerMark mark = new MDocument.CheckerMark(ratoms, new MolBond[0], new Color(32, 224, 32));
        scaffold.getDocument().addCheckerMark(mark);
    }

    private String getLabelText()
    {
        String pattern = containsHomology() ? LIBRARY_SIZE_HOMOLOGY_PATTERN : LIBRARY_SIZE_PATTERN;
        String countStr = fragModel.getEnumerationCountString();
        // Caret exponents become HTML superscripts inside the html label. For example, "10^12"
        // becomes "10<sup>12</sup>". Only digits right after the caret are converted.
        return String.format(pattern, countStr.replaceAll("\\^([0-9]+)", "<sup>$1</sup>"));
    }

    private boolean containsHomology()
    {
        // True as soon as any item streamed from the model contains a homology group. This selects
        // the pattern that says homologies are excluded from the count.
        return fragModel.stream().anyMatch(HomologyUtil::containsHomology);
    }
}

/*
 * Draws the model's scaffold with a library-size caption beneath it and redraws both on every
 * model event. Each refresh works on a clone of the scaffold, shows either an empty-structure
 * message or the enumeration count, and, if showSelection is set, marks the R-atoms of the
 * selected top-level R-groups. When the model is editable, a double left click opens the scaffold
 * editor and the popup trigger offers edit and clear actions.
 */
package com.beldetia.markush.gui.editor.view;

import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.common.view.ExtendedMouseAdapter;
import com.beldetia.markush.gui.common.view.MoleculeDisplayComponent;
import com.beldetia.markush.gui.common.view.StructureEditorDialog;
import com.beldetia.markush.gui.editor.model.FragmentSelectionModel;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.hitcoloring.HitColoringUtils;
import com.beldetia.markush.util.MoleculeUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The panel to display scaffold structure of a Markush model.
 */
public final class ScaffoldViewPanel extends JPanel {

    static final String EMPTY_MARKUSH = "Markush structure is empty.";

    private static final String LIBRARY_SIZE_PATTERN = "<html>Markush library size: %s</html>";

    /**
     * Chosen instead of the plain pattern when any structure in the model contains homology.
     */
    private static final String LIBRARY_SIZE_HOMOLOGY_PATTERN = "<html>Markush library size (without homologies): %s</html>";

    private static final String LIBRARY_SIZE_TOOLTIP = "<html>" +
            "Estimation of the total number of enumerated structures.<br>" +
            "All mathematical combinations of the generic features are considered without any filtering.<br>" +
            "Homology groups are not counted as they may represent infinite number of structures." +
            "</html>";

    private final GuiFragmentModel fragModel;

    private final FragmentSelectionModel selectionModel;

    private final boolean showSelection;

    private final MoleculeDisplayComponent molPanel;

    private final JLabel librarySizeLabel;

    /**
     * @param showSelection {@code true}, if the selected R-atoms are highlighted on the scaffold image.
     */
    public ScaffoldViewPanel(GuiFragmentModel fragModel, boolean showSelection) {
        this.fragModel = fragModel;
        this.selectionModel = fragModel.getSelectionModel();
        this.showSelection = showSelection;
        setLayout(new BorderLayout());

        molPanel = new MoleculeDisplayComponent(fragModel.getScaffold());
        add(molPanel, BorderLayout.CENTER);

        librarySizeLabel = new JLabel("");
        librarySizeLabel.setOpaque(true);
        librarySizeLabel.setBackground(Color.WHITE);
        librarySizeLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        add(librarySizeLabel, BorderLayout.SOUTH);

        // Any model event, whatever its kind, triggers a full redisplay.
        fragModel.addListener(e -> updateDisplay());
        addMouseListener(new MouseListenerImpl());
        updateDisplay();
    }

    private void updateDisplay() {
        Molecule scaffold = fragModel.getScaffold().clone();
        // selectRatoms later adds marks through scaffold.getDocument(), so this call has to come
        // first, on the same clone.
        HitColoringUtils.createDocument(scaffold);
        molPanel.setMolecule(scaffold);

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

        repaint();
    }

    private void selectRatoms(Molecule scaffold) {
        Set<Integer> rgroupIds = selectionModel.getSelectedTopLevelRgroupIds();
        // Keeps the scaffold R-atoms whose R-group number is among the selected top-level ids.
        // Example: selected {1,3} on a scaffold with R1, R2 and R3 marks R1 and R3 in green, with
        // no bonds.
        MolAtom[] ratoms = MoleculeUtils.collectRatoms(scaffold)
                .stream()
                .filter(a -> rgroupIds.contains(a.getRgroup()))
                .toArray(MolAtom[]::new);

        MDocument.CheckerMark mark = new MDocument.CheckerMark(ratoms, new MolBond[]{}, new Color(32, 224, 32));
        scaffold.getDocument().addCheckerMark(mark);
    }

    private String getLabelText() {
        String pattern = containsHomology() ?
                LIBRARY_SIZE_HOMOLOGY_PATTERN : LIBRARY_SIZE_PATTERN;
        // Turns each caret followed by digits into a superscript; for example, "10^6" becomes
        // "10<sup>6</sup>".
        String countStr = fragModel.getEnumerationCountString().replaceAll("\\^([0-9]+)", "<sup>$1</sup>");
        return String.format(pattern, countStr);
    }

    private boolean containsHomology() {
        return fragModel.stream().anyMatch(HomologyUtil::containsHomology);
    }

    private class MouseListenerImpl extends ExtendedMouseAdapter {

        @Override
        public void mouseDoubleLeftClicked(MouseEvent e) {
            if (fragModel.isEditable()){
                StructureEditorDialog.editScaffold(fragModel);
            }
        }

        @Override
        public void mousePopupTriggered(MouseEvent e) {
            if (fragModel.isEditable()) {
                // The editor dialog is hidden before the popup is shown.
                StructureEditorDialog.hideInstance();
                ScaffoldPopup scaffoldPopup = new ScaffoldPopup();
                scaffoldPopup.show(ScaffoldViewPanel.this, e.getX(), e.getY());
            }
        }
    }

    private class ScaffoldPopup extends JPopupMenu {

        ScaffoldPopup() {

            JMenuItem editScaffold = new JMenuItem("Edit Scaffold...", Icons.getIcon("marvin/sketch_mode16.png"));
            JMenuItem clearScaffold = new JMenuItem("Clear Scaffold", Icons.getIcon("common/delete16.png"));

            add(editScaffold);
            add(clearScaffold);

            editScaffold.addActionListener(e -> StructureEditorDialog.editScaffold(fragModel));
            // Replaces the scaffold with a new Molecule; the resulting model event redraws the
            // panel, which shows EMPTY_MARKUSH when the new molecule reports isEmpty.
            clearScaffold.addActionListener(e -> fragModel.setScaffold(new Molecule()));
        }

    }

}

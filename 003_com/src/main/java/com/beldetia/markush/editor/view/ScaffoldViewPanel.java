/*
 * Displays the model's scaffold above a label that gives the Markush library size, and refreshes
 * both on every model event of any type. updateDisplay works on a clone of the scaffold. It
 * prepares the clone's document, puts it in the view and sets either the size text or the empty
 * message. When showSelection is set, it adds a green checker mark on the R atoms of the selected
 * top-level R-groups. When the model is editable, a double click opens the scaffold editor and the
 * popup trigger offers edit and clear actions.
 */
package com.beldetia.markush.editor.view;

import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;
import com.beldetia.markush.editor.model.FragmentSelectionModel;
import com.beldetia.markush.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.util.ExtendedMouseAdapter;
import com.beldetia.markush.hitcoloring.HitColoringUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.markush.view.MoleculeDisplayComponent;
import com.beldetia.markush.view.StructureEditorDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public final class ScaffoldViewPanel extends JPanel {
    /**
     * Package-visible so that NestingViewPanel and PreviewPanel show the same empty message.
     */
    static final String EMPTY_MARKUSH = "Markush structure is empty.";
    private static final String LIBRARY_SIZE_PATTERN = "<html>Markush library size: %s</html>";
    private static final String LIBRARY_SIZE_HOMOLOGY_PATTERN = "<html>Markush library size (without homologies): %s</html>";
    private static final String LIBRARY_SIZE_TOOLTIP = "<html>Estimation of the total number of enumerated structures." +
            "<br>All mathematical combinations of the generic features are considered without any filtering." +
            "<br>Homology groups are not counted as they may represent infinite number of structures.</html>";

    private final GuiFragmentModel fragModel;

    private final FragmentSelectionModel selectionModel;

    private final boolean showSelection;

    private final MoleculeDisplayComponent molPanel;
    private final JLabel librarySizeLabel;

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

        // Unlike the other panels in this package, no event type is filtered out, so every event
        // calls updateDisplay.
        fragModel.addListener(e -> updateDisplay());
        addMouseListener(new MouseListenerImpl());

        updateDisplay();
    }

    private void updateDisplay() {
        Molecule scaffold = fragModel.getScaffold().clone();
        // Runs before selectRatoms, which adds its mark to scaffold.getDocument().
        HitColoringUtils.createDocument(scaffold);

        molPanel.setMolecule(scaffold);

        // The empty case also clears the tooltip, so the estimation note appears only while a size
        // is shown.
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

        // Keeps only R atoms whose R-group number is in the selected set; an empty selection gives
        // a mark with no atoms and no bonds.
        MolAtom[] ratoms = MoleculeUtils.collectRatoms(scaffold).stream()
                .filter(a -> rgroupIds.contains(a.getRgroup()))
                .toArray(MolAtom[]::new);

        MDocument.CheckerMark mark = new MDocument.CheckerMark(ratoms, new MolBond[0], new Color(32, 224, 32));
        scaffold.getDocument().addCheckerMark(mark);
    }

    private String getLabelText() {
        // The homology wording is used when any element of fragModel.stream() contains homology.
        String pattern = containsHomology() ? LIBRARY_SIZE_HOMOLOGY_PATTERN : LIBRARY_SIZE_PATTERN;
        String countStr = fragModel.getEnumerationCountString()
                .replaceAll("\\^([0-9]+)", "<sup>$1</sup>");
        return String.format(pattern, countStr);
    }

    private boolean containsHomology() {
        return fragModel.stream().anyMatch(HomologyUtil::containsHomology);
    }

    private class MouseListenerImpl extends ExtendedMouseAdapter {
        @Override
        public void mouseDoubleLeftClicked(MouseEvent e) {
            if (fragModel.isEditable()) {
                StructureEditorDialog.editScaffold(fragModel);
            }
        }

        @Override
        public void mousePopupTriggered(MouseEvent e) {
            if (fragModel.isEditable()) {
                // Any open structure editor dialog is hidden before the popup appears.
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

            // Sets a new empty Molecule as the scaffold, the case in which updateDisplay shows
            // EMPTY_MARKUSH.
            clearScaffold.addActionListener(e -> fragModel.setScaffold(new Molecule()));
        }
    }
}

/*
 * Lets the user pick which claims include one fragment of an R-group, editing a private copy of
 * its claim set that reaches the model only on OK. Claims appear as a checkbox tree; each left
 * click goes through switchClaimSelection, which applies the current mode's rules and then
 * revalidates, updating the OK button, the problem count and the problems table. Simple mode keeps
 * ancestry consistent and locks some claims; advanced mode toggles claims one by one and shows the
 * problems panel. The dialog opens in advanced mode when the starting inclusion is already
 * invalid.
 */
package com.beldetia.markush.gui.editor.view;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.common.view.AbstractDialog;
import com.beldetia.markush.gui.common.view.multiline.MultilineStringCellRenderer;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.model.InclusionValidator;
import com.beldetia.markush.util.ClaimUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public final class ChangeFragmentInclusionDialog extends AbstractDialog {

    /**
     * Shown under the problems table, so it is visible only while advanced mode is on.
     */
    private static final String ADVANCED_MODE_DESCRIPTION =
            "<html>In <i>advanced mode</i>, the inclusion can be changed freely and separately " +
            "for each claim. However, a valid state is still required before saving.</html>";

    /** The model which contains the fragment inclusion that is being modified */
    private final GuiFragmentModel fragmentModel;
    /** The main component of this dialog allowing the selection */
    private final ClaimTree tree;

    /** The rgroup which contains the modified fragment */
    private final int rgroupId;
    /**
     * Index of the fragment within the rgroup; with rgroupId it addresses the inclusion read in
     * the constructor and written in onOK.
     */
    private final int fragmentIndex;

    /** The (temporary) claim IDs which include the selected fragment */
    private final Set<ClaimId> selectedIds = new HashSet<>();

    /** Shown if the selection is invalid */
    private final JLabel problemsLabel;
    /**
     * Problems table beside the tree; it is refreshed on every validation, even while hidden, so
     * it is current when advanced mode is switched on.
     */
    private final AdvancedPanel advancedPanel;

    private boolean advancedMode = false;


    public ChangeFragmentInclusionDialog(Component dialogParent,
                                         GuiFragmentModel fragmentModel,
                                         int rgroupId,
                                         int fragment) {
        super("Change Inclusion of Fragment", "OK", "Cancel", true);
        this.fragmentModel = fragmentModel;
        this.rgroupId = rgroupId;
        this.fragmentIndex = fragment;
        // Copies the current inclusion so edits stay local until OK; Cancel discards them.
        selectedIds.addAll(fragmentModel.getFragmentInclusion(rgroupId, fragment));

        // create controls
        tree = new ClaimTree(fragmentModel, false);
        tree.setCellRenderer(new CheckBoxRenderer());
        tree.addMouseListener(new MouseAdapterImpl());
        // With a null model JTree falls back to an empty selection model, so clicks never
        // highlight rows and only toggle checkboxes.
        tree.setSelectionModel(null);

        final JCheckBox advancedModeCheckBox = new JCheckBox("Advanced mode");
        advancedModeCheckBox.addActionListener(e -> setAdvancedMode(advancedModeCheckBox.isSelected()));

        problemsLabel = new JLabel(Icons.getIcon("markush/fragment_error.png"), SwingConstants.RIGHT);
        Box southBox = Box.createHorizontalBox();
        southBox.add(advancedModeCheckBox);
        southBox.add(problemsLabel);

        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        treePanel.add(southBox, BorderLayout.SOUTH);
        treePanel.setPreferredSize(new Dimension(400, 300));

        advancedPanel = new AdvancedPanel();
        advancedPanel.setPreferredSize(new Dimension(300, 300));

        Box mainBox = Box.createHorizontalBox();
        mainBox.add(treePanel);
        mainBox.add(Box.createHorizontalStrut(10));
        mainBox.add(advancedPanel);
        contentPane.add(mainBox, BorderLayout.CENTER);

        // Validation uses problemsLabel, advancedPanel and buttonOK, so it must stay after they
        // are built; an invalid starting inclusion opens the dialog in advanced mode, where no
        // claim is locked.
        boolean startAdvanced = !validateInclusion();
        advancedModeCheckBox.setSelected(startAdvanced);
        setAdvancedMode(startAdvanced);
        setLocationRelativeTo(dialogParent);
    }


    @Override
    protected void onOK() {
        // Hands the edited set to the model; validation keeps OK disabled while the set has
        // problems.
        fragmentModel.setFragmentInclusion(rgroupId, fragmentIndex, selectedIds);
        setVisible(false);
        dispose();
    }

    @Override
    protected void onCancel() {
        // Only disposes, so the model keeps its original inclusion.
        dispose();
    }


    private void setAdvancedMode(boolean value) {
        advancedMode = value;
        advancedPanel.setVisible(value);
        // Repacks so the window grows or shrinks with the problems panel.
        pack();
    }


    private void switchClaimSelection(ClaimId claimId) {
        // Locked claims ignore clicks; the renderer shows the same claims disabled.
        if (isProtected(claimId)) {
            return;
        }
        if (advancedMode) {
            if (selectedIds.contains(claimId)) {
                selectedIds.remove(claimId);
            } else {
                selectedIds.add(claimId);
            }
        } else {
            // if unselected -> include ancestry -> forced but trivial inclusions help the
            //                  user to select a valid component
            // if selected -> exclude subtree
            if (selectedIds.contains(claimId)) {
                // Deselecting drops the claim together with its subtree, so nothing below it stays
                // selected.
                selectedIds.removeAll(ClaimUtils.getSubtree(fragmentModel, claimId));
            } else {
                // Walks up from the clicked claim adding each unselected one until it reaches a
                // selected claim, e.g. with A > B > C and only A selected, clicking C adds C and
                // B. isProtected ensures a selected claim exists in the ancestry, which ends the
                // loop.
                for (ClaimId current = claimId; !selectedIds.contains(current);) {
                    selectedIds.add(current);
                    current = fragmentModel.getParentClaim(current);
                }
            }
        }

        // Revalidate and repaint after every accepted click so the OK button, problem count and
        // checkboxes reflect the new set.
        validateInclusion();
        repaint();
    }

    /**
     * @return true if the selection status of the claim cannot be changed
     */
    private boolean isProtected(ClaimId claimId) {
        // In advanced mode every claim can be toggled.
        if (advancedMode) {
            return false;
        }
        // a claim without any selected claim in its ancestry cannot be changed
        if (ClaimUtils.getAncestry(fragmentModel, claimId).stream()
                     .noneMatch(selectedIds::contains)) {
            return true;
        }
        // a selected claim whose subtree holds every selected claim cannot be removed,
        // as that would leave nothing selected
        if (selectedIds.contains(claimId) &&
            ClaimUtils.getSubtree(fragmentModel, claimId).containsAll(selectedIds)) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the current selection has no errors; as side effects it enables OK only when
     * valid, shows the red problem count otherwise, and reloads the problems table.
     */
    private boolean validateInclusion() {
        List<String> problems = InclusionValidator
                .getErrors(fragmentModel, true, selectedIds);
        boolean isValid = problems.isEmpty();
        buttonOK.setEnabled(isValid);
        problemsLabel.setVisible(!isValid);
        if (!isValid) {
            problemsLabel.setText("<html><p style=\"color:ff0000\">Problems: "
                                  + problems.size() + "</p></html>");
        }
        advancedPanel.refresh(problems);
        return isValid;
    }


    private class MouseAdapterImpl extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Only left clicks toggle; other buttons are ignored.
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }

            final TreePath path = tree.getPathForLocation(e.getX(), e.getY());
            // No path when the click lands outside any row.
            if (path == null) {
                return;
            }
            // Tree nodes are treated as ClaimId objects here; the click is consumed once handled.
            switchClaimSelection((ClaimId) path.getLastPathComponent());
            e.consume();
        }
    }


    /**
     * One checkbox instance is reconfigured and returned for every cell; its checked and enabled
     * state come from selectedIds and isProtected.
     */
    private class CheckBoxRenderer extends JCheckBox implements TreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean selected,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {

            String text = tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
            setText(text);
            setOpaque(false);
            if (value instanceof ClaimId) {
                ClaimId claimId = (ClaimId) value;
                setSelected(selectedIds.contains(claimId));
                setEnabled(!isProtected(claimId));
            }
            return this;
        }
    }


    /**
     * Read-only table of validation messages with one row per problem, plus the advanced-mode
     * description.
     */
    private static class AdvancedPanel extends JPanel {

        private final JTable table;


        AdvancedPanel() {
            setLayout(new BorderLayout());

            table = new JTable();

            JLabel tempLabel = new JLabel();
            // Rows are five lines of the default label font tall so multi-line messages fit in one
            // cell.
            table.setRowHeight(tempLabel.getFontMetrics(tempLabel.getFont()).getHeight() * 5);
            table.setShowGrid(true);
            table.setTableHeader(null);

            final Icon icon = Icons.getIcon("markush/fragment_error.png");
            table.setDefaultRenderer(Object.class, new MultilineStringCellRenderer(icon, SwingConstants.LEFT));

            JScrollPane scrollPane = new JScrollPane(table);
            scrollPane.setBorder(BorderFactory.createTitledBorder("Problems"));
            JLabel descriptionLabel = new JLabel(ADVANCED_MODE_DESCRIPTION);
            descriptionLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            add(scrollPane, BorderLayout.CENTER);
            add(descriptionLabel, BorderLayout.SOUTH);
        }


        /**
         * Replaces the table model each time: two problems give a 2-row, 1-column read-only model,
         * and an empty list gives an empty table.
         */
        void refresh(List<String> problems) {
            final DefaultTableModel model = new DefaultTableModel(problems.size(), 1) {

                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            for (int i = 0; i < problems.size(); i++) {
                model.setValueAt(problems.get(i), i, 0);
            }
            table.setModel(model);
        }
    }
}

/*
 * Modal dialog for choosing which claims include one fragment of an R-group. It copies the
 * fragment's current inclusion into selectedIds and lets the user toggle claims by clicking
 * check-box rows of a ClaimTree. It writes the set back to the model only in onOK. Each toggle
 * reruns validateInclusion, which enables OK only when InclusionValidator reports no errors and
 * fills the problems table with the error texts. In normal mode, selecting a claim also selects
 * its unselected ancestors, deselecting removes its whole subtree, and some claims are locked;
 * advanced mode, shown with the problems panel, toggles single claims freely.
 */
package com.beldetia.markush.editor.view;

import com.beldetia.icons.Icons;
import com.beldetia.markush.editor.model.GuiFragmentModel;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.model.InclusionValidator;
import com.beldetia.markush.structurelist.util.MultilineStringCellRenderer;
import com.beldetia.markush.util.ClaimUtils;
import com.beldetia.markush.view.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public final class ChangeFragmentInclusionDialog extends AbstractDialog {

    private static final String ADVANCED_MODE_DESCRIPTION = "<html>In <i>advanced mode</i>, the inclusion can be "
            + "changed freely and separately for each claim. However, "
            + "a valid state is still required before saving.</html>";

    private final GuiFragmentModel fragmentModel;
    private final ClaimTree tree;
    private final int rgroupId;

    private final int fragmentIndex;

    private final JLabel problemsLabel;
    private final AdvancedPanel advancedPanel;

    /**
     * Working copy of the inclusion; the fragment model is left untouched until OK.
     */
    private final Set<ClaimId> selectedIds = new HashSet<>();
    private boolean advancedMode = false;

    public ChangeFragmentInclusionDialog(Component dialogParent, GuiFragmentModel fragmentModel, int rgroupId, int fragmentIndex) {
        super("Change Inclusion of Fragment", "OK", "Cancel", true);
        this.fragmentModel = fragmentModel;
        this.rgroupId = rgroupId;
        this.fragmentIndex = fragmentIndex;

        // Copied into the working set, so Cancel leaves the fragment's inclusion as it was.
        selectedIds.addAll(fragmentModel.getFragmentInclusion(rgroupId, fragmentIndex));

        tree = new ClaimTree(fragmentModel, false);
        tree.setCellRenderer(new CheckBoxRenderer());
        tree.addMouseListener(new MouseAdapterImpl());
        // With a null selection model, JTree falls back to an empty selection model, so rows never
        // highlight and the check boxes are the only selection state shown.
        tree.setSelectionModel(null);

        JCheckBox advancedModeCheckBox = new JCheckBox("Advanced mode");
        advancedModeCheckBox.addActionListener(e -> setAdvancedMode(advancedModeCheckBox.isSelected()));

        problemsLabel = new JLabel(Icons.getIcon("markush/fragment_error.png"), SwingConstants.TRAILING);
        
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
        mainBox.add(Box.createHorizontalStrut(5));
        mainBox.add(treePanel);
        mainBox.add(Box.createHorizontalStrut(5));
        mainBox.add(advancedPanel);
        mainBox.add(Box.createHorizontalStrut(5));

        contentPane.add(mainBox, BorderLayout.CENTER);

        // start in advanced mode if the initial inclusion is invalid
        setAdvancedMode(!validateInclusion());
        // setSelected fires no action event, so this syncs the box with the starting mode without
        // calling setAdvancedMode a second time.
        advancedModeCheckBox.setSelected(advancedMode);
        setLocationRelativeTo(dialogParent);
        
        // swallow the undo / redo shortcut keys while the dialog is open
        getRootPane().registerKeyboardAction(ChangeFragmentInclusionDialog::nopListener, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        getRootPane().registerKeyboardAction(ChangeFragmentInclusionDialog::nopListener, KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        getRootPane().registerKeyboardAction(ChangeFragmentInclusionDialog::nopListener, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Empty action: registering it makes the root pane consume the key strokes so they go no
     * further.
     */
    private static void nopListener(ActionEvent e) {}
    
    @Override
    protected void onOK() {
        // Stores the working set; OK is enabled only while the last validateInclusion run found no
        // problems.
        fragmentModel.setFragmentInclusion(rgroupId, fragmentIndex, selectedIds);
        setVisible(false);
        dispose();
    }

    @Override
    protected void onCancel() {
        // Discards selectedIds without touching the model.
        dispose();
    }

    private void setAdvancedMode(boolean value) {
        advancedMode = value;
        advancedPanel.setVisible(value);
        // pack resizes the dialog so it grows or shrinks by the width of the problems panel.
        pack();
    }

    private void switchClaimSelection(ClaimId claimId) {
        // Locked claims ignore clicks; CheckBoxRenderer draws them disabled.
        if (isProtected(claimId)) {
            return;
        }

        if (advancedMode) {
            // Advanced mode toggles only the clicked claim.
            if (selectedIds.contains(claimId)) {
                selectedIds.remove(claimId);
            } else {
                selectedIds.add(claimId);
            }
        } else {
            if (selectedIds.contains(claimId)) {
                // Deselecting in normal mode also drops every claim below it, so no descendant
                // stays included without its parent claim.
                selectedIds.removeAll(ClaimUtils.getSubtree(fragmentModel, claimId));
            } else {
                // Select the claim and its unselected ancestors up to the first selected one.
                ClaimId current = claimId;
                // Ends at the first selected ancestor, which isProtected has already shown to
                // exist; e.g. with claim 1 selected, clicking claim 3 under claim 2 adds 3 and 2
                // and then stops at 1.
                while (!selectedIds.contains(current)) {
                    selectedIds.add(current);
                    current = fragmentModel.getParentClaim(current);
                }
            }
        }

        // Rerun after every change so the OK button, the problem count and the table follow the
        // new set; repaint redraws the check boxes because the tree model itself is unchanged.
        validateInclusion();
        repaint();
    }

    /**
     * Decides which claims may not be clicked in normal mode; in advanced mode nothing is locked.
     */
    private boolean isProtected(ClaimId claimId) {
        if (advancedMode) {
            return false;
        }

        // no selected claim in its ancestry
        if (ClaimUtils.getAncestry(fragmentModel, claimId).stream().noneMatch(selectedIds::contains)) {
            return true;
        }

        // deselecting it would clear the whole selection
        return selectedIds.contains(claimId) && ClaimUtils.getSubtree(fragmentModel, claimId).containsAll(selectedIds);
    }

    private boolean validateInclusion() {
        List<String> problems = InclusionValidator.getErrors(fragmentModel, true, selectedIds);
        boolean isValid = problems.isEmpty();

        // Keeps OK in step with validity, so onOK can only store a set the validator accepts.
        buttonOK.setEnabled(isValid);
        problemsLabel.setVisible(!isValid);
        if (!isValid) {
            // Shows only the number of problems; the texts go to the advanced panel's table.
            problemsLabel.setText("<html><p style=\"color:ff0000\">Problems: " + problems.size() + "</p></html>");
        }
        
        // Also runs when the set is valid, which empties the table.
        advancedPanel.refresh(problems);
        return isValid;
    }

    private class MouseAdapterImpl extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // A click outside any row gives null and is ignored.
                final TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path == null) {
                    return;
                }

                // The cast relies on every tree node being a ClaimId.
                switchClaimSelection((ClaimId) path.getLastPathComponent());
                e.consume();
            }
        }
    }

    private class CheckBoxRenderer extends JCheckBox implements TreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // A single check-box instance paints every row, so text and state are set again on
            // each call.
            final String text = tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
            setText(text);
            // Transparent so the tree's background shows behind each row.
            setOpaque(false);

            if (value instanceof ClaimId) {
                final ClaimId claimId = (ClaimId)value;
                setSelected(selectedIds.contains(claimId));
                // The disabled look marks claims that isProtected locks in the current mode.
                setEnabled(!isProtected(claimId));
            }

            return this;
        }
    }

    private static class AdvancedPanel extends JPanel {
        private final JTable table;

        AdvancedPanel() {
            setLayout(new BorderLayout());

            table = new JTable();

            JLabel tempLabel = new JLabel();
            // Each row is five lines of the default label font tall, so multi-line problem texts
            // fit.
            table.setRowHeight(tempLabel.getFontMetrics(tempLabel.getFont()).getHeight() * 5);
            table.setShowGrid(true);
            // No header: the table has one unnamed column.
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

        void refresh(List<String> problems) {
            // Each refresh builds a fresh read-only one-column model with one row per problem,
            // replacing all old rows; an empty list leaves the table empty.
            DefaultTableModel model = new DefaultTableModel(problems.size(), 1) {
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

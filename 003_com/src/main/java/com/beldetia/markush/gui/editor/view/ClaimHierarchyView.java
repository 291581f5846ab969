/*
 * Shows the fragment model's claims as a JTree and keeps the tree selection and the model's
 * current claim in step in both directions. A tree selection change pushes the selected claim into
 * the model. Claim-selection and model-checked events from the model pull the model's current
 * claim back into the tree. Per-claim edits come from a popup menu and from the Delete and F2
 * keys, and all of them are handed to the fragment model. The cell renderer draws only an error or
 * warning icon, taken from each claim's checker status.
 */
package com.beldetia.markush.gui.editor.view;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.checker.CheckerStatus;
import com.beldetia.markush.gui.common.view.ExtendedMouseAdapter;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.events.ClaimSelectionEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.gui.editor.model.events.ModelCheckedEvent;
import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.model.ClaimsFragmentModel;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree based list of {@link ClaimId}s which reflects the hierarchy of the dependencies of claims.
 * The roots are the independent claims and the leaves are the dependent claims which depend on no other claim.
 * Provides selection handling based on claims. Selecting a {@link ClaimId} in the list fires a {@link
 * ClaimSelectionEvent} in the {@link ClaimsFragmentModel}, and selecting a claim in the
 * model changes the {@link ClaimHierarchyView} selection as well.
 */
public final class ClaimHierarchyView extends ClaimTree {

    /**
     * Creates a new {@link ClaimHierarchyView} instance.
     */
    public ClaimHierarchyView() {
        setCellRenderer(new TreeCellRendererImpl());
        addMouseListener(new MouseAdapterImpl());
        addKeyListener(new KeyAdapterImpl());

        // Tree-to-model direction: every change of the lead selection becomes the model's current
        // claim.
        addTreeSelectionListener(this::onTreeSelectionChanged);
        // The model holds one current claim, so the tree allows only one selected path to mirror
        // it.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Model-to-tree direction, through the ClaimTreeModel field inherited from ClaimTree.
        model.addFragmentModelListener(this::onFragmentModelUpdated);
    }

    /**
     * A cleared selection has a null lead path, which is passed on as selectClaim(null).
     */
    private void onTreeSelectionChanged(TreeSelectionEvent event) {
        getFragmentModel().ifPresent(fragModel -> {
            ClaimId selectedClaim = treePathToClaimId(event.getNewLeadSelectionPath());
            fragModel.selectClaim(selectedClaim);
        });
    }

    /**
     * Other event types are ignored here. After a check, the checker statuses that the renderer
     * reads have changed, so the tree model fires a change before the selection is reapplied.
     */
    private void onFragmentModelUpdated(FragmentModelEvent event) {
        if (event instanceof ClaimSelectionEvent) {
            refreshSelection();
        } else if (event instanceof ModelCheckedEvent) {
            model.fireModelChangedEvent();
            refreshSelection();
        }
    }

    /**
     * The model side resolves to null when there is no fragment model, no current claim, or a
     * current claim without an id. The path is set only when the two sides differ. For example, if
     * the tree shows A and the model's current claim is B, the path to B is selected;
     * onTreeSelectionChanged then calls selectClaim(B), and the next refresh finds both equal and
     * stops.
     */
    private void refreshSelection() {
        ClaimId selectedClaimId = getSelectedClaim();
        ClaimId currentClaimId = getFragmentModel()
                .map(GuiFragmentModel::getCurrentClaim)
                .flatMap(GuiFragmentModel.ClaimModel::getClaimId)
                .orElse(null);

        if (!Objects.equals(selectedClaimId, currentClaimId)) {
            // The path is looked up in the current shape, flat list or deep tree, because the two
            // tree models have different paths to the same claim.
            TreePath currentPath = model.getTreePathToClaim(currentClaimId, isFlattened());
            setSelectionPath(currentPath);
        }
    }

    @Override
    protected void setTreeModel(boolean flattened) {
        // JTree.setModel clears the selection, so switching between list and tree view has to
        // reapply the current claim.
        super.setTreeModel(flattened);
        refreshSelection();
    }

    @Override
    public void setFragmentModel(GuiFragmentModel newModel, boolean followModelChanges) {
        // A new fragment model brings its own current claim, which the tree adopts at once.
        super.setFragmentModel(newModel, followModelChanges);
        refreshSelection();
    }

    private ClaimId treePathToClaimId(TreePath treePath) {
        // Every node in the tree is expected to be a ClaimId, so the last path component is cast
        // without a check.
        return (treePath == null) ? null : (ClaimId) treePath.getLastPathComponent();
    }

    private ClaimId getSelectedClaim() {
        return treePathToClaimId(getLeadSelectionPath());
    }

    /**
     * Throws NullPointerException when no fragment model is set. The choices are the model's
     * inclusive range of valid numbers for this claim, shown as "Claim n".
     */
    private void renumberClaim(ClaimId claimId) {
        GuiFragmentModel fragModel = getFragmentModel()
                .orElseThrow(NullPointerException::new);
        List<Integer> validNumbers = getValidClaimNumbers(fragModel, claimId);
        int currentNumber = fragModel.getClaimNumber(claimId);

        // A range holding one number leaves nothing else to choose, so a warning is shown instead
        // of the dialog.
        if (validNumbers.size() == 1) {
            DialogHandler.showWarningMessageDialog(getParent(),
                    "Cannot renumber Claim " + currentNumber + ".\n"
                            + "The number of a claim must be between the numbers of its\n"
                            + "referred claim and its dependent claims.",
                    "Cannot Renumber Claim");
            return;
        }
        String[] possibleValues = new String[validNumbers.size()];
        for (int i = 0; i < validNumbers.size(); i++) {
            possibleValues[i] = "Claim " + validNumbers.get(i);
        }
        // The preselected entry is found from the claim's current number, so this relies on that
        // number lying inside the valid range.
        String currentName = possibleValues[validNumbers.indexOf(currentNumber)];
        String answer = (String) DialogHandler.showInputDialog(getParent(),
                "Choose the new claim number.\nThe number must be between the numbers of\nthe referred and dependent claims.",
                "Renumber " + currentName,
                JOptionPane.PLAIN_MESSAGE,
                null,
                possibleValues,
                currentName);

        // A null answer means the dialog was cancelled, and the claim is left as it is.
        if (answer != null) {
            // Strips the six-character "Claim " prefix. For example, "Claim 3" gives 3.
            int newNumber = Integer.parseInt(answer.substring(6));
            fragModel.renumberClaim(claimId, newNumber);
        }
    }

    private static List<Integer> getValidClaimNumbers(ClaimsFragmentModel fragModel, ClaimId claimId) {
        int min = fragModel.getMinValidClaimNumber(claimId);
        int max = fragModel.getMaxValidClaimNumber(claimId);
        // Both ends are included. For example, min 2 and max 4 give [2, 3, 4].
        return IntStream.rangeClosed(min, max).boxed().collect(Collectors.toList());
    }

    /**
     * Only the root claim asks for confirmation, because removing it removes the whole hierarchy.
     * Any other claim is removed at once as a one-element set.
     */
    private void removeClaim(ClaimId claimId) {
        GuiFragmentModel fragModel = getFragmentModel()
                .orElseThrow(NullPointerException::new);

        if (claimId.equals(fragModel.getRootClaimId())) {
            int result = DialogHandler.showConfirmDialog(
                    getParent(),
                    "Do you really want to remove Claim 1?\nIt will remove the whole claim hierarchy.",
                    "Remove Claim Hierarchy",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);

            if (result != JOptionPane.OK_OPTION) {
                return;
            }
        }
        fragModel.removeClaims(Collections.singleton(claimId));
    }

    /**
     * Throws NullPointerException without a fragment model; otherwise the model adds a claim that
     * depends on the given one.
     */
    private void createClaim(ClaimId parent) {
        GuiFragmentModel fragModel = getFragmentModel()
                .orElseThrow(NullPointerException::new);
        fragModel.createClaim(parent);
    }

    /**
     * Throws NullPointerException without a fragment model; otherwise the model inserts a claim
     * that the given one refers to.
     */
    private void insertParentClaim(ClaimId parent) {
        GuiFragmentModel fragModel = getFragmentModel()
                .orElseThrow(NullPointerException::new);
        fragModel.insertParentClaim(parent);
    }

    /**
     * Handles the Delete and F2 keys shown as accelerators in the popup menu. Both act on the lead
     * selection and do nothing when nothing is selected. Handled keys are consumed so that other
     * handlers do not act on them too.
     */
    private class KeyAdapterImpl extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            if (getSelectedClaim() == null) {
                return;
            }
            switch (e.getKeyCode()) {
                case KeyEvent.VK_DELETE -> {
                    removeClaim(getSelectedClaim());
                    e.consume();
                }
                case KeyEvent.VK_F2 -> {
                    renumberClaim(getSelectedClaim());
                    e.consume();
                }
                default -> {
                    // don't do anything
                }
            }
        }
    }

    /**
     * A popup trigger on a row first selects that row, which also makes it the model's current
     * claim, then opens the menu for it. Triggers on empty space are ignored.
     */
    private class MouseAdapterImpl extends ExtendedMouseAdapter {

        @Override
        public void mousePopupTriggered(MouseEvent e) {
            final TreePath path = getPathForLocation(e.getX(), e.getY());

            if (path == null) {
                return;
            }
            final ClaimId claimId = (ClaimId) path.getLastPathComponent();
            setSelectionPath(path);
            ClaimPopupMenu menu = new ClaimPopupMenu(claimId);
            menu.show(ClaimHierarchyView.this, e.getX(), e.getY());
        }
    }

    /**
     * Each action captures the claim that was under the pointer when the menu was built. Renumber
     * and view switching are disabled when there is no model or at most one claim.
     */
    private class ClaimPopupMenu extends JPopupMenu {

        public ClaimPopupMenu(ClaimId claimId) {
            JMenuItem createClaim = new JMenuItem("Add Dependent Claim", Icons.getIcon("markush/claim_add_child16.png"));
            JMenuItem insertReferredClaim = new JMenuItem("Insert Referred Claim", Icons.getIcon("markush/claim_add_parent16.png"));
            JMenuItem removeClaim = new JMenuItem("Remove", Icons.getIcon("common/remove16.png"));
            JMenuItem renumberClaim = new JMenuItem("Renumber...", Icons.getIcon("common/rename16.png"));
            JMenuItem changeView = new JMenuItem(isFlattened() ? "Switch to Tree View" : "Switch to List View");

            removeClaim.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            renumberClaim.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));

            boolean hasMultipleClaims = getFragmentModel().isPresent() && getFragmentModel().get().getClaimCount() > 1;
            renumberClaim.setEnabled(hasMultipleClaims);
            changeView.setEnabled(hasMultipleClaims);

            add(createClaim);
            add(insertReferredClaim);
            add(removeClaim);
            add(renumberClaim);
            addSeparator();
            add(changeView);

            createClaim.addActionListener(e -> createClaim(claimId));
            insertReferredClaim.addActionListener(e -> insertParentClaim(claimId));
            removeClaim.addActionListener(e -> removeClaim(claimId));
            renumberClaim.addActionListener(e -> renumberClaim(claimId));
            // Goes through the overridden setTreeModel, so the selection is restored after the
            // switch.
            changeView.addActionListener(e -> setTreeModel(!isFlattened()));
        }
    }

    /**
     * Every default icon is removed, and getIcon is overridden to return the status icon, so
     * whatever icon the superclass sets is ignored when the cell is painted.
     */
    private class TreeCellRendererImpl extends DefaultTreeCellRenderer {

        private Icon icon = null;

        TreeCellRendererImpl() {
            setLeafIcon(null); // no icons at all
            setOpenIcon(null);
            setClosedIcon(null);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // One renderer instance paints every row, so the icon is reset on each call; without
            // this, an error icon would carry over to the next row that has no status.
            icon = null;

            if (value instanceof ClaimId && getFragmentModel().isPresent()) {
                ClaimId claimId = (ClaimId) value;
                CheckerStatus status = getFragmentModel().get().getCheckerStatus(claimId);

                if (status == CheckerStatus.ERROR) {
                    icon = Icons.getIcon("markush/fragment_error.png");
                } else if (status == CheckerStatus.WARNING) {
                    icon = Icons.getIcon("markush/fragment_warning.png");
                }
            }

            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            return this;
        }

        @Override
        public Icon getIcon() {
            return icon;
        }
    }
}

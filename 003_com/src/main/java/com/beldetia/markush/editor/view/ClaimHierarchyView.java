/*
 * Claim tree for the editor's side panel that keeps its single selected row in step with the
 * fragment model's current claim. Selecting a row calls selectClaim on the model. Claim-selection
 * and checker events come back through onFragmentModelUpdated into refreshSelection, which
 * reselects the current claim only when it differs, so the round trip settles. A context menu and
 * the Delete and F2 keys create, insert, remove and renumber claims through GuiFragmentModel. The
 * renderer marks claims the checker flagged with an error or warning icon.
 */
package com.beldetia.markush.editor.view;

import com.beldetia.icons.Icons;
import com.beldetia.markush.editor.model.GuiFragmentModel;
import com.beldetia.markush.editor.model.events.ClaimSelectionEvent;
import com.beldetia.markush.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.editor.model.events.ModelCheckedEvent;
import com.beldetia.markush.gui.checker.CheckerStatus;
import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.gui.util.ExtendedMouseAdapter;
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

public final class ClaimHierarchyView extends ClaimTree {

    public ClaimHierarchyView() {
        setCellRenderer(new TreeCellRendererImpl());
        addMouseListener(new MouseAdapterImpl());
        addKeyListener(new KeyAdapterImpl());
        addTreeSelectionListener(this::onTreeSelectionChanged);
        // Single selection makes the lead path the one selected claim that is passed to
        // selectClaim.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        
        // Claim-selection and checker events reach the view through this listener.
        model.addFragmentModelListener(this::onFragmentModelUpdated);
    }

    /* ----------------------------------------------------------------------------------------------------------------
        Selection
       ---------------------------------------------------------------------------------------------------------------- */
    
    private void onTreeSelectionChanged(TreeSelectionEvent event) {
        getFragmentModel().ifPresent(fragModel -> {
            // An emptied selection gives a null path, so selectClaim receives null.
            final ClaimId selectedClaim = treePathToClaimId(event.getNewLeadSelectionPath());
            fragModel.selectClaim(selectedClaim);
        });
    }

    private void onFragmentModelUpdated(FragmentModelEvent event) {
        // A claim-selection event only realigns the tree with the model's current claim.
        if (event instanceof ClaimSelectionEvent) {
            refreshSelection();
        }
        else if (event instanceof ModelCheckedEvent) {
            // After a check, the tree model fires a change to its listeners, and then the current
            // claim is selected again.
            model.fireModelChangedEvent();
            refreshSelection();
        }
    }

    private void refreshSelection() {
        final ClaimId selectedClaimId = getSelectedClaim();
        // Null when there is no fragment model or the current claim has no id; the tree selection
        // can also be null.
        final ClaimId currentClaimId = getFragmentModel().map(GuiFragmentModel::getCurrentClaim).flatMap(GuiFragmentModel.ClaimModel::getClaimId).orElse(null);

        // Skipping equal values avoids a needless selection event and another call to selectClaim
        // from onTreeSelectionChanged.
        if (!Objects.equals(selectedClaimId, currentClaimId)) {
            // The path is built for the current display, flat list or tree, so it matches the rows
            // shown.
            TreePath currentPath = model.getTreePathToClaim(currentClaimId, isFlattened());
            setSelectionPath(currentPath);
        }
    }
    
    @Override
    protected void setTreeModel(boolean flattened) {
        super.setTreeModel(flattened);
        // The rows were rebuilt for the new display, so the model's current claim is selected
        // again.
        refreshSelection();
    }

    @Override
    public void setFragmentModel(GuiFragmentModel newModel, boolean followModelChanges) {
        super.setFragmentModel(newModel, followModelChanges);
        // A newly set model may already have a current claim, so the tree follows it at once.
        refreshSelection();
    }
    
    private ClaimId treePathToClaimId(TreePath treePath) {
        // The cast relies on every tree node being a ClaimId.
        return treePath == null ? null : (ClaimId) treePath.getLastPathComponent();
    }

    private ClaimId getSelectedClaim() {
        return treePathToClaimId(getLeadSelectionPath());
    }
    
    /* ----------------------------------------------------------------------------------------------------------------
        Claim Hierarchy Modification
       ---------------------------------------------------------------------------------------------------------------- */
    
    private void renumberClaim(ClaimId claimId) {
        // Editing actions need a fragment model; with none set they throw NullPointerException.
        final GuiFragmentModel fragModel = getFragmentModel().orElseThrow(NullPointerException::new);
        final List<Integer> validNumbers = getValidClaimNumbers(fragModel, claimId);
        final int currentNumber = fragModel.getClaimNumber(claimId);

        // One valid number means min equals max, so there is nothing to choose between.
        if (validNumbers.size() == 1) {
            DialogHandler.showWarningMessageDialog(getParent(),
                    "Cannot renumber Claim " + currentNumber + ".\n" +
                    "The number of a claim must be between the numbers of its\n" + 
                    "referred claim and its dependent claims.",
                    "Cannot Renumber Claim");
            return;
        }
        
        final String[] possibleValues = new String[validNumbers.size()];
        for (int i = 0; i < validNumbers.size(); i++) {
            possibleValues[i] = "Claim " + validNumbers.get(i);
        }
        
        // Preselects the entry for the claim's current number.
        final String currentName = possibleValues[validNumbers.indexOf(currentNumber)];
        final String answer = (String) DialogHandler.showInputDialog(
                getParent(),
                "Choose the new claim number.\n"
                + "The number must be between the numbers of\n"
                + "the referred and dependent claims.",
                "Renumber " + currentName,
                JOptionPane.PLAIN_MESSAGE,
                null,
                possibleValues,
                currentName);

        if (answer != null) {
            // Strips the "Claim " prefix built above, e.g. "Claim 4" gives 4; a null answer leaves
            // the numbering unchanged.
            final int newNumber = Integer.parseInt(answer.substring("Claim ".length()));
            fragModel.renumberClaim(claimId, newNumber);
        }
    }

    private static List<Integer> getValidClaimNumbers(ClaimsFragmentModel fragModel, ClaimId claimId) {
        final int min = fragModel.getMinValidClaimNumber(claimId);
        final int max = fragModel.getMaxValidClaimNumber(claimId);

        // Inclusive range, e.g. min 2 and max 5 give [2, 3, 4, 5].
        return IntStream.rangeClosed(min, max).boxed().collect(Collectors.toList());
    }
    
    private void removeClaim(ClaimId claimId) {
        final GuiFragmentModel fragModel = getFragmentModel().orElseThrow(NullPointerException::new);
        // The root claim is the only one whose removal asks for confirmation first, because
        // removing it clears the whole hierarchy.
        if (claimId.equals(fragModel.getRootClaimId())) {
            final int result = DialogHandler.showConfirmDialog(
                    getParent(),
                    "Do you really want to remove Claim 1?\n" + "It will remove the whole claim hierarchy.",
                    "Remove Claim Hierarchy",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            
            if (result != JOptionPane.OK_OPTION) {
                return;
            }
        }
        
        // Wrapped in a one-element set because the model removes claims as a collection.
        fragModel.removeClaims(Collections.singleton(claimId));
    }

    private void createClaim(ClaimId parent) {
        final GuiFragmentModel fragModel = getFragmentModel().orElseThrow(NullPointerException::new);
        fragModel.createClaim(parent);
    }

    private void insertParentClaim(ClaimId parent) {
        final GuiFragmentModel fragModel = getFragmentModel().orElseThrow(NullPointerException::new);
        fragModel.insertParentClaim(parent);
    }

    /* ---------------------------------------------------------------------------
        User Interaction
       --------------------------------------------------------------------------- */
    
    private class KeyAdapterImpl extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_DELETE:
                    // Delete with no selection is still consumed but does nothing.
                    if (getSelectedClaim() != null) {
                        removeClaim(getSelectedClaim());
                    }
                    // Consumed so the key is not handled again elsewhere.
                    e.consume();
                    break;
                case KeyEvent.VK_F2:
                    renumberClaim(getSelectedClaim());
                    e.consume();
                    break;
            }
        }
    }
    
    private class MouseAdapterImpl extends ExtendedMouseAdapter {
        @Override
        public void mousePopupTriggered(MouseEvent e) {
            final TreePath path = getPathForLocation(e.getX(), e.getY());
            // A popup trigger over empty space shows no menu.
            if (path == null) {
                return;
            }
            
            final ClaimId claimId = (ClaimId) path.getLastPathComponent();
            // Selecting the row first also makes it the model's current claim, through
            // onTreeSelectionChanged.
            setSelectionPath(path);

            new ClaimPopupMenu(claimId).show(ClaimHierarchyView.this, e.getX(), e.getY());
        }
    }

    private class ClaimPopupMenu extends JPopupMenu {
        public ClaimPopupMenu(final ClaimId claimId) {
            final JMenuItem createClaim = new JMenuItem("Add Dependent Claim", Icons.getIcon("markush/claim_add_child16.png"));
            final JMenuItem insertReferredClaim = new JMenuItem("Insert Referred Claim", Icons.getIcon("markush/claim_add_parent16.png"));
            final JMenuItem removeClaim = new JMenuItem("Remove", Icons.getIcon("common/remove16.png"));
            final JMenuItem renumberClaim = new JMenuItem("Renumber...");
            // The label names the display the item switches to.
            final JMenuItem changeView = new JMenuItem(isFlattened() ? "Tree View" : "List View");

            removeClaim.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            renumberClaim.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
            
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
            // Calls the override above, so the current claim is selected again after the rebuild.
            changeView.addActionListener(e -> setTreeModel(!isFlattened()));            
        }
    }

    private class TreeCellRendererImpl extends DefaultTreeCellRenderer {

        /**
         * Icon picked per row in getTreeCellRendererComponent; getIcon is overridden to return it.
         */
        private Icon icon = null;
        
        TreeCellRendererImpl() {
            // Clearing the default icons leaves only the checker icons.
            setLeafIcon(null);
            setOpenIcon(null);
            setClosedIcon(null);
        }
        
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // Reset on each call because one renderer paints all rows; rows without a model, or
            // with neither error nor warning status, get no icon.
            icon = null;
            if (value instanceof ClaimId && getFragmentModel().isPresent()) {
                final ClaimId claimId = (ClaimId) value;
                final CheckerStatus status = getFragmentModel().get().getCheckerStatus(claimId);
                
                if (status == CheckerStatus.ERROR) {
                    icon = Icons.getIcon("markush/fragment_error.png");
                }
                else if(status == CheckerStatus.WARNING) {
                    icon = Icons.getIcon("markush/fragment_warning.png");
                }
            }
            // super sets the text, colours and its own icon, but the getIcon override makes the
            // icon picked above the one drawn.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            return this;
        }
        
        @Override
        public Icon getIcon() {
            return icon;
        }
    }
}

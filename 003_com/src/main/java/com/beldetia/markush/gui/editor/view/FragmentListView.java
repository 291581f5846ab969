/*
 * Shows the fragments of one R-group of a GuiFragmentModel as a horizontally wrapping Swing list
 * and turns mouse, key and popup-menu actions into edits of that model. The list may show fewer
 * cells than the model holds, so every action converts the selected view indices to model indices
 * before calling the model, the editor dialogs or FragmentModelEditor. The selection model itself
 * belongs to the fragment model and is reinstalled whenever the list data is replaced. Drag and
 * drop, clipboard and reference linking reach the same model through the FragmentEditorComponent
 * methods and the inner ReferenceLinkingSupportImpl.
 */
package com.beldetia.markush.gui.editor.view;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.common.view.ExtendedMouseAdapter;
import com.beldetia.markush.gui.common.view.FilteredJList;
import com.beldetia.markush.gui.common.view.ReplaceFragmentsDialog;
import com.beldetia.markush.gui.common.view.StructureEditorDialog;
import com.beldetia.markush.gui.datatransfer.FragmentEditorComponent;
import com.beldetia.markush.gui.datatransfer.FragmentTransferHandler;
import com.beldetia.markush.gui.datatransfer.TransferHandlerUtil;
import com.beldetia.markush.gui.document.DocumentReferenceUtils;
import com.beldetia.markush.gui.document.ReferenceLinkingSupport;
import com.beldetia.markush.gui.document.ReferenceProviderService;
import com.beldetia.markush.gui.editor.model.FragmentModelEditor;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.UserActionException;
import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.util.ClaimUtils;
import com.google.common.primitives.Ints;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.DropMode;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * List to show the fragments of an R-group.
 */
class FragmentListView extends FilteredJList<Molecule> implements FragmentEditorComponent {

    /**
     * Temporary selection model used while the list model is replaced in {@link #setModel(ListModel)}.
     */
    private static final ListSelectionModel dummySelectionModel = new DefaultListSelectionModel();

    /**
     * Used only to build the show/hide filter buttons of the popup menu.
     */
    private final RgroupListView rgroupListView;
    /**
     * Source of the fragments, selection models, claims and editability; every edit made from this
     * view goes through it.
     */
    private final GuiFragmentModel fragModel;
    /**
     * Key of this list's R-group inside fragModel, passed to every model call.
     */
    private final int rgroupId;
    /**
     * Kept as a field so update() can change the title of the border installed in the constructor.
     */
    private final TitledBorder titledBorder;
    /**
     * One instance serves all links; it reads the selection at the moment it is called, not when
     * it was created.
     */
    private final ReferenceLinkingSupport refLinkingSupport = new ReferenceLinkingSupportImpl();
    /**
     * Cell size passed to the renderer; it also sizes the empty list.
     */
    private int nodeSize;

    FragmentListView(RgroupListView rgroupListView, GuiFragmentModel fragModel, int rgroupId, int nodeSize) {
        this.rgroupListView = rgroupListView;
        this.fragModel = fragModel;
        this.rgroupId = rgroupId;
        // Must come after fragModel and rgroupId are assigned, because the renderer it builds
        // takes both.
        setNodeSize(nodeSize);
        // Installs the selection model that fragModel holds for this R-group, so the selection
        // lives in the model and not in the view.
        resetSelectionModel();
        this.titledBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1),
                fragModel.getFullDisplayName(rgroupId));
        Border emptyBorder = BorderFactory.createEmptyBorder(3, 5, 3, 5);
        setBorder(BorderFactory.createCompoundBorder(emptyBorder, titledBorder));
        setLayoutOrientation(HORIZONTAL_WRAP);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setVisibleRowCount(1);
        // INSERT drops land between cells; the drop index is later mapped by convertToModelIndex.
        setDropMode(DropMode.INSERT);
        setDragEnabled(true);
        setTransferHandler(new FragmentTransferHandler());
        addMouseListener(new MouseAdapterImpl());
        addKeyListener(new KeyAdapterImpl());
    }

    /**
     * Each call fetches the model-held selection model again, so the view always uses fragModel's
     * current one for rgroupId.
     */
    private void resetSelectionModel() {
        setSelectionModel(fragModel.getSelectionModel().getListSelectionModel(rgroupId));
    }

    /**
     * setListData builds a new list model and passes it through the overridden setModel, which
     * keeps the shared selection and recomputes the size.
     */
    void update() {
        setListData(new Vector<>(fragModel.getFragments(rgroupId)));
        titledBorder.setTitle(fragModel.getFullDisplayName(rgroupId));
    }

    /**
     * JList.setModel clears the selection of the installed selection model; swapping in the shared
     * static dummy first means only the dummy is cleared and the selection held by fragModel
     * survives the data change.
     */
    @Override
    public void setModel(ListModel<Molecule> model) {
        // Swap in the dummy selection model while the list model is replaced.
        setSelectionModel(dummySelectionModel);
        super.setModel(model);
        resetSelectionModel();
        // Runs after the new model is set because the empty-list size depends on the new view
        // size.
        updatePreferredSize();
        repaint();
    }

    /**
     * The renderer takes the node size in its constructor, so a new renderer is made on every size
     * change; it also gets convertIndexToModel to map view indices.
     */
    void setNodeSize(int nodeSize) {
        this.nodeSize = nodeSize;
        setCellRenderer(new FragmentListCellRenderer(fragModel, rgroupId, this::convertIndexToModel, nodeSize));
        updatePreferredSize();
    }

    @Override
    public GuiFragmentModel getFragmentModel() {
        return fragModel;
    }

    @Override
    public int getTargetRgroupId() {
        return rgroupId;
    }

    /**
     * Walks up to the nearest enclosing JScrollPane and uses it as the parent of dialogs; returns
     * null when there is none.
     */
    @Override
    public Component getDialogParent() {
        Component p = getParent();
        while (p != null && !(p instanceof JScrollPane)) {
            p = p.getParent();
        }
        return p;
    }

    @Override
    public List<Molecule> getSelectedFragments() {
        return getSelectedValuesList();
    }

    /**
     * Drag reordering is offered only while the model is editable.
     */
    @Override
    public boolean isReorderSupported() {
        return fragModel.isEditable();
    }

    @Override
    public boolean isDropLocationVisibleWhenNotReordering() {
        return false;
    }

    /**
     * Selected view indices are converted to model indices and wrapped as a List<Integer> for the
     * transfer handler.
     */
    @Override
    public List<Integer> getIndicesToReorder() {
        return Ints.asList(convertIndicesToModel(getSelectedIndices()));
    }

    /**
     * Only JList drop locations are accepted; any other kind throws IllegalArgumentException.
     */
    @Override
    public int convertToModelIndex(TransferHandler.DropLocation location) {
        if (!(location instanceof JList.DropLocation)) {
            throw new IllegalArgumentException();
        }
        return convertIndexToModel(((JList.DropLocation) location).getIndex());
    }

    /**
     * With nodeSize 80 an empty list asks for 80 x 110, so it still has an area to click or drop
     * into; a non-empty one leaves sizing to the layout.
     */
    private void updatePreferredSize() {
        // With an empty view use a fixed size of nodeSize x (nodeSize + 30);
        // otherwise use null to let the layout manager calculate the preferred size.
        setPreferredSize(getViewSize() == 0 ? new Dimension(nodeSize, nodeSize + 30) : null);
    }

    /**
     * @return The clicked index in view coordinates. -1 if nothing was clicked.
     */
    private int getClickedIndex(MouseEvent mouseEvent) {
        // locationToIndex returns the nearest cell even for a point past the last cell, so the
        // cell bounds are checked to tell a real hit from empty space.
        int viewIndex = locationToIndex(mouseEvent.getPoint());
        if (viewIndex != -1 && getCellBounds(viewIndex, viewIndex).contains(mouseEvent.getPoint())) {
            return viewIndex;
        }
        return -1;
    }

    private void selectAll() {
        setSelectionInterval(0, getViewSize() - 1);
    }

    /**
     * The selection is converted to model indices before the dialog opens.
     */
    private void editSelected() {
        StructureEditorDialog.editFragments(fragModel, rgroupId, convertIndicesToModel(getSelectedIndices()));
    }

    private void addNewFragment() {
        StructureEditorDialog.addFragment(fragModel, rgroupId);
    }

    private void removeSelected() {
        // Goes through modifySelectedModelIndices so the selection is repaired after cells
        // disappear.
        modifySelectedModelIndices(modelIndices -> fragModel.removeFragments(rgroupId, modelIndices));
    }

    private void includeSelected() {
        modifySelectedModelIndices(modelIndices -> {
            try {
                FragmentModelEditor.includeFragments(fragModel, rgroupId, modelIndices);
            } catch (UserActionException e) {
                showUserActionErrorDialog("Cannot Include", e);
            }
        });
    }

    private void excludeSelected() {
        modifySelectedModelIndices(modelIndices -> {
            try {
                FragmentModelEditor.excludeFragments(fragModel, rgroupId, modelIndices);
            } catch (UserActionException e) {
                showUserActionErrorDialog("Cannot Exclude", e);
            }
        });
    }

    /**
     * Runs an action on the selected model indices and repairs the selection if the view shrank.
     * With five cells and [1, 3] selected, removing leaves three cells; 3 > 1, so cell 1 is
     * selected. With [3, 4] selected, three remain and 3 > 3 fails, so the selection is cleared.
     * If the size is unchanged, the selection is left as the action left it. An empty selection
     * does nothing.
     */
    private void modifySelectedModelIndices(Consumer<int[]> action) {
        int[] selectedIndices = getSelectedIndices();
        if (selectedIndices.length > 0) {
            int firstSelected = selectedIndices[0];
            int oldSize = getViewSize();
            action.accept(convertIndicesToModel(selectedIndices));
            int newSize = getViewSize();
            if (newSize < oldSize) {
                // The view shrank: select the cell now at the first selected position,
                // or clear the selection if that position is past the end.
                if (newSize > firstSelected) {
                    setSelectedIndex(firstSelected);
                } else {
                    clearSelection();
                }
            }
        }
    }

    /**
     * Selects the cell first so the visible selection matches the fragment the dialog edits.
     */
    private void changeInclusion(int index) {
        setSelectedIndex(index);
        new ChangeFragmentInclusionDialog(getDialogParent(), fragModel, rgroupId, convertIndexToModel(index)).setVisible(true);
    }

    private void replaceWithMoreGeneral() {
        try {
            ReplaceFragmentsDialog.replaceWithMoreGeneral(fragModel, rgroupId, convertIndicesToModel(getSelectedIndices()));
        } catch (UserActionException e) {
            showUserActionErrorDialog("Cannot Replace with More General", e);
        }
    }

    /**
     * Checks for exactly one selected cell itself and throws a UserActionException, so the wrong
     * count is reported through the same error dialog as model failures.
     */
    private void replaceWithMoreSpecific() {
        try {
            int[] selectedIndices = getSelectedIndices();
            if (selectedIndices.length != 1) {
                throw new UserActionException("When replacing with more specific, exactly 1 fragment must be selected.");
            }
            int modelIndex = convertIndexToModel(selectedIndices[0]);
            ReplaceFragmentsDialog.replaceWithMoreSpecific(fragModel, rgroupId, modelIndex);
        } catch (UserActionException e) {
            showUserActionErrorDialog("Cannot Replace with More Specific", e);
        }
    }

    private void showUserActionErrorDialog(String title, UserActionException e) {
        DialogHandler.showErrorMessageDialog(getDialogParent(), e.getMessage(), title);
    }

    /**
     * Selects the cell because ReferenceLinkingSupportImpl works on the current selection when the
     * service calls it.
     */
    private void addReferenceToDocument(int index) {
        setSelectedIndex(index);
        ReferenceProviderService.checkAndStartLinking(fragModel.getContextKey(), refLinkingSupport, this::getDialogParent);
    }

    /**
     * Shows which claims include the hovered fragment; it falls back to the default tooltip when
     * the model has no claims or the pointer is not over a cell. With five claims, bits {1, 2, 3}
     * give "Claims 1-3", {2} gives "Claim 2" and all five give "All claims".
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        if (fragModel.hasNoClaims()) {
            return super.getToolTipText(event);
        }
        int index = getClickedIndex(event);
        if (index == -1) {
            return super.getToolTipText(event);
        }
        // The index is a view index, so the element is read through the view-indexed model.
        BitSet inclusion = ClaimUtils.getInclusionByNumbers(fragModel, getModelWithViewIndices().getElementAt(index));
        String claimInclusion =
                inclusion.cardinality() == fragModel.getClaimCount() ?
                        "All claims" :
                        (inclusion.cardinality() == 1 ? "Claim " : "Claims ")
                                + convertToGroupedString(inclusion);
        return String.format("<html>Included in:<br/>%s</html>", claimInclusion);
    }

    /**
     * Joins runs of set bits into ranges, starting from bit 1, so bit 0 is never reported. For {1,
     * 2, 3, 5, 7, 8}: run 1 ends at clear bit 4, giving "1-3"; then 5 stops at 6, giving "5"; then
     * 7 stops at 9, giving "7-8"; no set bit follows, so the result is "1-3, 5, 7-8". An empty set
     * gives "".
     */
    static String convertToGroupedString(BitSet bitSet) {
        List<String> groups = new ArrayList<>();
        int nextFalse; // first clear bit after a run of set bits.
        for (int nextTrue = bitSet.nextSetBit(1); nextTrue != -1 && nextTrue < bitSet.size(); nextTrue = bitSet.nextSetBit(nextFalse + 1)) {
            nextFalse = bitSet.nextClearBit(nextTrue + 1);
            groups.add(nextFalse - nextTrue == 1 ? (Integer.toString(nextTrue)) : (nextTrue + "-" + (nextFalse - 1)));
        }
        return String.join(", ", groups);
    }

    /**
     * Clicks on empty space clear the selection on both press and release; double clicks and
     * popups act only while the model is editable.
     */
    private class MouseAdapterImpl extends ExtendedMouseAdapter {

        @Override
        public void mousePressed0(MouseEvent e) {
            clearSelectionIfEmptyClick(e);
        }

        @Override
        public void mouseReleased0(MouseEvent e) {
            clearSelectionIfEmptyClick(e);
        }

        private void clearSelectionIfEmptyClick(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e) && getClickedIndex(e) == -1) {
                clearSelection();
            }
        }

        /**
         * A double click on a cell edits that fragment alone; a double click on empty space clears
         * the selection and opens the dialog to add a fragment.
         */
        @Override
        public void mouseDoubleLeftClicked(MouseEvent e) {
            if (fragModel.isEditable()) {
                int index = getClickedIndex(e);
                if (index != -1) {
                    setSelectedIndex(index);
                    editSelected();
                } else {
                    clearSelection();
                    addNewFragment();
                }
            }
        }

        @Override
        public void mousePopupTriggered(MouseEvent e) {
            if (fragModel.isEditable()) {
                // The structure editor dialog is hidden before the menu opens.
                StructureEditorDialog.hideInstance();
                new FragmentPopUp(e).show(FragmentListView.this, e.getX(), e.getY());
            }
        }
    }

    /**
     * Matches the popup accelerators for Enter, Alt+Insert, Delete and Ctrl+E. These keys, F2 and
     * Escape are consumed even when the model is read-only, so they reach no other handler.
     */
    private class KeyAdapterImpl extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent event) {
            switch (event.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                case KeyEvent.VK_F2:
                    if (fragModel.isEditable()) {
                        editSelected();
                    }
                    event.consume();
                    break;
                case KeyEvent.VK_ESCAPE:
                    clearSelection();
                    event.consume();
                    break;
                case KeyEvent.VK_DELETE:
                    if (fragModel.isEditable()) {
                        removeSelected();
                    }
                    event.consume();
                    break;
                case KeyEvent.VK_E:
                    // Exclusion is offered only when claims exist, as in the popup menu.
                    if (event.isControlDown() && fragModel.isEditable() && fragModel.hasClaims()) {
                        excludeSelected();
                    }
                    event.consume();
                    break;
                case KeyEvent.VK_INSERT:
                    if (fragModel.isEditable() && event.isAltDown()) {
                        addNewFragment();
                    }
                    event.consume();
                    break;
                case KeyEvent.VK_X:
                    if (event.isControlDown()) {
                        // Ctrl+X is consumed here without any action.
                        event.consume();
                    }
                    break;
            }
        }
    }

    /**
     * Built anew for each popup trigger from the state at that moment; listeners go only on items
     * enabled at build time, so a disabled item never acts.
     */
    private class FragmentPopUp extends JPopupMenu {

        FragmentPopUp(MouseEvent mouseEvent) {
            int viewIndex = getClickedIndex(mouseEvent);
            boolean clickedOnStructure = viewIndex != -1;
            // Right-clicking an unselected cell replaces the selection, while right-clicking
            // inside a multi-selection keeps it.
            if (clickedOnStructure && !ArrayUtils.contains(getSelectedIndices(), viewIndex)) {
                setSelectedIndex(viewIndex);
            }
            // Counts all fragments of the R-group in the model, not only the cells shown.
            boolean listIsNonEmpty = fragModel.getFragmentCount(rgroupId) != 0;
            boolean selectionIsNonEmpty = getSelectedIndex() != -1;

            // Create menu items
            JMenuItem editFragments = new JMenuItem("Edit...", Icons.getIcon("marvin/sketch_mode16.png"));
            JMenuItem addFragment = new JMenuItem("Add...", Icons.getIcon("common/add16.png"));
            JMenuItem removeFragments = new JMenuItem("Remove", Icons.getIcon("common/remove16.png"));
            JMenuItem includeFragments = new JMenuItem("Include", Icons.getIcon("common/show16.png"));
            JMenuItem excludeFragments = new JMenuItem("Exclude", Icons.getIcon("common/hide16.png"));
            JMenuItem changeInclusion = new JMenuItem("Change Inclusion...", Icons.getIcon("markush/claim_hierarchy_edit16.png"));
            JMenuItem moreGeneral = new JMenuItem("Replace with More General...");
            JMenuItem moreSpecific = new JMenuItem("Replace with More Specific...");
            JMenu showOrHideFragments = new JMenu("Show/Hide Fragments");
            // The filter entries are created as radio button items by the R-group list view.
            RgroupListView.FragmentFilter.createButtons(rgroupListView, JRadioButtonMenuItem::new).forEach(showOrHideFragments::add);
            JMenuItem copy = new JMenuItem("Copy",Icons.getIcon("common/copy16.png"));
            JMenuItem paste = new JMenuItem("Paste", Icons.getIcon("common/paste16.png"));
            JMenuItem selectAll = new JMenuItem("Select All");
            JMenuItem clearSelection = new JMenuItem("Clear Selection");
            JMenuItem addReference = new JMenuItem("Add Reference to Document...", Icons.getIcon("chemcurator/add_reference16.png"));

            // Add keyboard accelerators.
            editFragments.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            addFragment.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.ALT_DOWN_MASK));
            removeFragments.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            excludeFragments.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK));
            copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
            paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
            selectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));

            // Add enabled and visible menu items.
            add(editFragments).setEnabled(selectionIsNonEmpty); // Can only edit with selection.
            add(addFragment);
            add(removeFragments).setEnabled(selectionIsNonEmpty); // Can only remove with selection.

            if (fragModel.hasClaims()) {
                addSeparator();
                // When every selected fragment is excluded from the current claim, "Include" is
                // shown in place of "Exclude".
                if (selectionIsNonEmpty && isAllExcluded()) { // If all selected are excluded the menu item is "Include"
                    add(includeFragments);
                } else {
                    add(excludeFragments).setEnabled(selectionIsNonEmpty); // Can only change inclusion with selection.
                }
                // Acts on the clicked cell, so it needs a click on a structure rather than a
                // selection.
                add(changeInclusion).setEnabled(clickedOnStructure); // Only when clicked on a structure.
                add(moreGeneral).setEnabled(selectionIsNonEmpty); // Can only replace with selection.
                add(moreSpecific).setEnabled(selectionIsNonEmpty); // Can only replace with selection.
                addSeparator();
                add(showOrHideFragments);
            }

            addSeparator();
            add(copy).setEnabled(selectionIsNonEmpty);
            add(paste);

            addSeparator();
            add(selectAll).setEnabled(listIsNonEmpty); // If there are no items, there is nothing to select.
            add(clearSelection).setEnabled(listIsNonEmpty); // If there are no items, there is nothing to be cleared.
            if (ReferenceProviderService.isDefined()) {
                addSeparator();
                add(addReference).setEnabled(clickedOnStructure);
            }

            addActionIfEnabled(editFragments, e -> editSelected());
            addActionIfEnabled(addFragment, e -> addNewFragment());
            addActionIfEnabled(removeFragments, e -> removeSelected());
            addActionIfEnabled(includeFragments, e -> includeSelected());
            addActionIfEnabled(excludeFragments, e -> excludeSelected());
            addActionIfEnabled(changeInclusion, e -> changeInclusion(viewIndex));
            addActionIfEnabled(moreGeneral, e -> replaceWithMoreGeneral());
            addActionIfEnabled(moreSpecific, e -> replaceWithMoreSpecific());
            // Captured so the lambdas can pass the list to the clipboard utilities.
            FragmentListView enclosing = FragmentListView.this;
            addActionIfEnabled(copy, e -> TransferHandlerUtil.exportToClipboard(enclosing));

            // Whether the clipboard can be pasted is checked once, when the menu is built;
            // otherwise Paste is disabled.
            if (paste.isEnabled() && TransferHandlerUtil.canImportFromClipboard(enclosing)) {
                paste.addActionListener(e -> TransferHandlerUtil.importFromClipboard(enclosing));
            } else {
                paste.setEnabled(false);
            }

            addActionIfEnabled(selectAll, e -> selectAll());
            addActionIfEnabled(clearSelection, e -> clearSelection());
            addActionIfEnabled(addReference, e -> addReferenceToDocument(viewIndex));
        }

        /**
         * Tests the selected fragments against the current claim only; callers check first that
         * the selection is not empty.
         */
        private boolean isAllExcluded() {
            List<Molecule> fragments = fragModel.getFragments(rgroupId);
            return Arrays.stream(convertIndicesToModel(getSelectedIndices()))
                    .mapToObj(fragments::get)
                    .noneMatch(mol -> fragModel.getCurrentClaim().isIncluded(mol));
        }

        private void addActionIfEnabled(JMenuItem menuItem, ActionListener actionListener) {
            if (menuItem.isEnabled()) {
                menuItem.addActionListener(actionListener);
            }
        }
    }

    /**
     * Works on the first selected fragment at the time the reference service calls it.
     */
    private class ReferenceLinkingSupportImpl implements ReferenceLinkingSupport {
        @Override
        public Molecule getTargetStructure() {
            // The clone has its document colours removed and goes to the service, leaving the
            // model's fragment untouched.
            Molecule targetMol = getSelectedValue().cloneMoleculeWithDocument(); // Clone to avoid changing original fragment model.
            MDocument document = targetMol.getDocument();
            if (document != null) {
                document.removeColorsFromMolecules();
            }
            return targetMol;
        }

        @Override
        public void linkReference(String ref) {
            // Returns without change when nothing is selected or the reference is null or empty.
            int selectedIndex = getSelectedIndex();
            if (selectedIndex != -1 && StringUtils.isNotEmpty(ref)) {
                Molecule mol = getSelectedValue().cloneMoleculeWithDocument();
                if (mol.getDocument() != null) {
                    // Remove colors from molecules.
                    mol.getDocument().removeColorsFromMolecules();
                }
                // The reference is set on a clone and written back with setFragment at the model
                // index, so the change goes through the model rather than editing the shown
                // molecule in place.
                DocumentReferenceUtils.setReferenceProperty(mol, ref);
                fragModel.setFragment(rgroupId, convertIndexToModel(selectedIndex), mol);
            }
        }
    }
}

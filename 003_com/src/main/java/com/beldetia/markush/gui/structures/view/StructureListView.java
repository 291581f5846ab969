/*
 * Shows the structures of a StructureTableModel as one row of cells that scrolls sideways, through
 * a StructureListModel wrapper, and shares the table model's selection model so any other view of
 * that model sees the same selection. Mouse, key and popup-menu handlers turn user actions into
 * row inserts, updates and removals on the table model, editor-dialog openings, clipboard copy and
 * paste, and reference linking. Each of these passes on dialogParent, which stays null until
 * setDialogParent is called. The reorder and drop-index overrides at the end answer
 * StructureListEditorComponent queries and depend on the current selection and on whether the
 * model is editable.
 */
package com.beldetia.markush.gui.structures.view;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.common.view.ExtendedMouseAdapter;
import com.beldetia.markush.gui.common.view.ListViewWithHint;
import com.beldetia.markush.gui.common.view.MoleculeToolTip;
import com.beldetia.markush.gui.common.view.StructureEditorDialog;
import com.beldetia.markush.gui.datatransfer.StructureListEditorComponent;
import com.beldetia.markush.gui.datatransfer.StructureListTransferHandler;
import com.beldetia.markush.gui.datatransfer.TransferHandlerUtil;
import com.beldetia.markush.gui.document.ReferenceLinkingSupport;
import com.beldetia.markush.gui.document.ReferenceProviderService;
import com.beldetia.markush.gui.structures.model.StructureListModel;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.google.common.primitives.Ints;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class StructureListView extends ListViewWithHint<Molecule> implements StructureListEditorComponent {
    /**
     * Shared with the list model, the cell renderer, the dialogs and the reference-linking inner
     * class, so all of them read and write the same rows.
     */
    private final StructureTableModel tableModel;
    /**
     * Reads the list's current selection when it is called, so callers must select the target row
     * first.
     */
    private final ReferenceLinkingSupport refLinkingSupport = new ReferenceLinkingSupportImpl();
    /**
     * Stays null until setDialogParent is called; it is passed to model updates and to every
     * dialog opened from here.
     */
    private Container dialogParent = null;
    
    
    public StructureListView(final StructureTableModel tableModel) {
        super(new StructureListModel(tableModel));
        this.tableModel = tableModel;
        // Must come before the listener is added, so the listener is attached to the shared
        // selection model and not to the default one it replaces.
        setSelectionModel(tableModel.getSelectionModel());
        getSelectionModel().addListSelectionListener(this::onSelectionChange);
        setCellRenderer(new StructureListCellRenderer(tableModel));
        setTransferHandler(new StructureListTransferHandler());
        // With HORIZONTAL_WRAP, the fixed cell height set on resize and a height that follows the
        // viewport, the cells form a single horizontal row.
        setLayoutOrientation(JList.HORIZONTAL_WRAP);
        setVisibleRowCount(1);
        setDropMode(DropMode.INSERT);
        setDragEnabled(true);
        // Any non-null text registers the list with the ToolTipManager; the tip itself is built in
        // createToolTip.
        setToolTipText("");
        addMouseListener(new MouseAdapterImpl());
        addKeyListener(new KeyAdapterImpl());
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Cells take the list's height minus its border insets, so each structure fills
                // the row; this is recomputed on every resize.
                setFixedCellHeight(SwingUtilities.calculateInnerArea(StructureListView.this, null).height);
            }
        });
    }
    
    /**
     * Skips events still marked as adjusting, and scrolls only when the lead index is actually
     * selected, for example not after the lead was deselected with a ctrl-click or the selection
     * was cleared.
     */
    private void onSelectionChange(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            final int leadIndex = getSelectionModel().getLeadSelectionIndex();
            if (getSelectionModel().isSelectedIndex(leadIndex)) {
                scrollCellToVisible(leadIndex);
            }
        }
    }
    
    /**
     * Takes the cell's horizontal extent but the visible rectangle's vertical extent, so scrolling
     * moves only sideways; the index must name an existing cell.
     */
    void scrollCellToVisible(int index) {
        final Rectangle cellRect = getCellBounds(index, index);
        final Rectangle visibleRect = getVisibleRect();
        cellRect.y = visibleRect.y;
        cellRect.height = visibleRect.height;
        scrollRectToVisible(cellRect);
    }

    @Override
    public Point getToolTipLocation(final MouseEvent e) {
        return MoleculeToolTip.createToolTipLocation(this, e.getPoint());
    }
    
    @Override
    public JToolTip createToolTip() {
        // When the list is taller than the limit, cells are already large, so no enlarged tooltip
        // is shown.
        if (getHeight() > MoleculeToolTip.SIZE_LIMIT_TO_DISPLAY) {
            return MoleculeToolTip.EMPTY_TOOL_TIP;
        }
        final Point mousePosition = getMousePosition();
        if (mousePosition == null) {
            return MoleculeToolTip.EMPTY_TOOL_TIP;
        }
        // locationToIndex returns the nearest cell even when the mouse is past the last cell, so a
        // tip can appear for the closest structure.
        final int index = locationToIndex(mousePosition);
        if (index == -1) {
            return MoleculeToolTip.EMPTY_TOOL_TIP;
        }
        final Molecule mol = getModel().getElementAt(index);
        final Point pos = MoleculeToolTip.createToolTipLocation(this, mousePosition);
        // A null location means MoleculeToolTip found no place for the tip, so the empty tip is
        // returned instead.
        return pos != null ? new MoleculeToolTip(mol) : MoleculeToolTip.EMPTY_TOOL_TIP;
    }
    
    public void setMolecule(final int index, final Molecule mol) {
        tableModel.setMolecule(index, mol, getDialogParent());
    }
    
    /**
     * The size before the insert is the new row's index: with 3 rows, row 3 is inserted, filled
     * and selected, and the selection listener scrolls it into view.
     */
    public void addMolecule(final Molecule mol) {
        final int index = tableModel.size();
        tableModel.insertEmptyRow(index);
        tableModel.setMolecule(index, mol, getDialogParent());
        setSelectedIndex(index);
    }
    
    private void openStructure(final int index) {
        // Selects the row first so the selection matches the structure shown in the editor; the
        // model's editable flag is passed on to the dialog.
        setSelectedIndex(index);
        StructureEditorDialog.openExemplifiedStructure(this, index, tableModel.isEditable());
    }
    
    private void addNewStructure() {
        StructureEditorDialog.addExemplifiedStructure(this);
    }
    
    private void removeSelected() {
        final int[] selectedIndices = getSelectedIndices();
        if (selectedIndices.length > 0) {
            // Read before removal; afterwards the same position is selected again if a row still
            // exists there. With rows 0 to 4 and {1,3} selected, 3 rows remain and row 1 is
            // selected. With only row 4 selected, 4 rows remain and nothing is selected.
            final int firstSelected = selectedIndices[0];
            tableModel.removeRows(selectedIndices);
            
            if (tableModel.getRowCount() > firstSelected) { 
                setSelectedIndex(firstSelected);
            }
        }
    }

    private void addReferenceToDocument(final int index) {
        // ReferenceLinkingSupportImpl works on the selected row, so the target is selected before
        // linking starts; the dialog parent is passed as a supplier and is read only when it is
        // needed.
        setSelectedIndex(index);
        ReferenceProviderService.checkAndStartLinking(tableModel.getContextKey(), refLinkingSupport, this::getDialogParent);
    }
    
    private int getClickedIndex(final MouseEvent mouseEvent) {
        final int index = locationToIndex(mouseEvent.getPoint());
        // Unlike locationToIndex alone, gives -1 for clicks in empty space, because the point must
        // lie inside the nearest cell's bounds.
        return index != -1 && getCellBounds(index, index).contains(mouseEvent.getPoint()) ? index : -1;
    }
    
    /**
     * Does nothing when a selection already exists, so a multi-selection is kept.
     */
    private void ensureSelection(int currentIndex) {
        if (getSelectedIndex() == -1) {
            setSelectedIndex(currentIndex);
        }
    }
    
    private class MouseAdapterImpl extends ExtendedMouseAdapter {
        
        @Override
        public void mousePressed0(final MouseEvent e) {
            clearSelectionIfEmptyClick(e);
        }

        @Override
        public void mouseReleased0(final MouseEvent e) {
            clearSelectionIfEmptyClick(e);
        }
        
        /**
         * A left press or release outside every cell clears the selection.
         */
        private void clearSelectionIfEmptyClick(final MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e) && getClickedIndex(e) == -1) {
                clearSelection();
            }
        }

        @Override
        public void mouseDoubleLeftClicked(final MouseEvent e) {
            final int index = getClickedIndex(e);
            // A double click on a cell opens it; on empty space it adds a new structure, but only
            // when the model is editable.
            if (index != -1) {
                openStructure(index);
            } else if (tableModel.isEditable()) {
                clearSelection();
                addNewStructure();
            }
        }
        
        @Override
        public void mousePopupTriggered(final MouseEvent e) {
            // The editor dialog is hidden before the menu opens.
            StructureEditorDialog.hideInstance();
            StructureListPopUp popUp = new StructureListPopUp(e);
            popUp.show(StructureListView.this, e.getX(), e.getY());
        }
        
    }
    
    private class KeyAdapterImpl extends KeyAdapter {

        @Override
        public void keyPressed(final KeyEvent event) {
            // Handled keys are consumed so the list's default bindings don't act on them as well.
            switch(event.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                case KeyEvent.VK_F2: 
                    if (getSelectedIndex() != -1) {
                        openStructure(getSelectedIndex());
                        event.consume();
                    }
                    break;
                case KeyEvent.VK_DELETE: 
                    // Non-editable models ignore Delete; Shift+Delete is still consumed there and
                    // goes no further.
                    if (tableModel.isEditable()) {
                        removeSelected();
                        event.consume(); 
                    } else if (event.isShiftDown()) {
                        event.consume();                        
                    }
                    break;
                case KeyEvent.VK_INSERT:
                    // Only Alt+Insert adds a structure, and only when the model is editable, but
                    // Insert is consumed in every case.
                    if (tableModel.isEditable() && event.isAltDown()) {
                        addNewStructure();
                    }
                    event.consume();
                    break;
                case KeyEvent.VK_ESCAPE:
                    clearSelection();
                    event.consume();
                    break;
                case KeyEvent.VK_X:
                    // Ctrl+X (cut) is swallowed
                    if (event.isControlDown()) {
                        event.consume();
                    }
                    break;
            }
            
        }
    }
    
    /**
     * Built fresh for each popup trigger, so enabled states and listeners reflect the selection,
     * model and clipboard at that moment.
     */
    private class StructureListPopUp extends JPopupMenu {

        StructureListPopUp(final MouseEvent mouseEvent) {
            final int index = getClickedIndex(mouseEvent);
            final boolean clickedOnStructure = index != -1;
            // Right-clicking a structure outside the selection selects it alone; right-clicking
            // one that is already selected keeps the whole multi-selection.
            if (clickedOnStructure && !ArrayUtils.contains(getSelectedIndices(), index)) {
                setSelectedIndex(index);
            }
            final boolean isEditable = tableModel.isEditable();
            final boolean listIsNonEmpty = getModel().size() != 0;
            final boolean selectionIsNonEmpty = getSelectedIndex() != -1;
            final boolean hasFragmentModel = tableModel.getFragmentModel() != null; 
            
            final JMenuItem openStructure = new JMenuItem(isEditable ? "Edit..." : "View...", Icons.getIcon("marvin/sketch_mode16.png"));
            final JMenuItem addStructure = new JMenuItem("Add...", Icons.getIcon("common/add16.png"));
            final JMenuItem removeStructure = new JMenuItem("Remove", Icons.getIcon("common/remove16.png"));
            final JMenuItem copy = new JMenuItem("Copy", Icons.getIcon("common/copy16.png"));
            final JMenuItem paste = new JMenuItem("Paste", Icons.getIcon("common/paste16.png"));
            final JMenuItem selectAll = new JMenuItem("Select All");
            final JMenuItem clearSelection = new JMenuItem("Clear Selection");
            final JMenuItem displayProperty = new JMenuItem("Select Property to Display...");
            final JMenuItem addReference = new JMenuItem("Add Reference to Document...", Icons.getIcon("chemcurator/add_reference16.png"));
            final JMenuItem alignToMarkush = new JMenuItem("Align to Markush Scaffold...");
            
            // The accelerators shown match the keys that KeyAdapterImpl handles for open, add and
            // remove.
            openStructure.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            addStructure.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.ALT_DOWN_MASK));
            removeStructure.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
            paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
            selectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
            
            // Open is enabled only when a cell was hit, so the captured index is never -1 when its
            // action runs.
            add(openStructure).setEnabled(clickedOnStructure);
            add(addStructure).setEnabled(isEditable);
            add(removeStructure).setEnabled(isEditable && selectionIsNonEmpty);
            addSeparator();
            add(copy).setEnabled(selectionIsNonEmpty);
            add(paste).setEnabled(isEditable);
            addSeparator();
            add(selectAll).setEnabled(listIsNonEmpty);
            add(clearSelection).setEnabled(listIsNonEmpty);
            addSeparator();
            add(displayProperty).setEnabled(listIsNonEmpty);
            // The align item is added only when the model has a fragment model, and the reference
            // item only when editable and a reference provider is defined.
            if (hasFragmentModel) {
                addSeparator();
                add(alignToMarkush).setEnabled(listIsNonEmpty && isEditable);
            }
            if (isEditable && ReferenceProviderService.isDefined()) {
                addSeparator();
                add(addReference).setEnabled(clickedOnStructure);
            }

            addActionIfEnabled(openStructure, e -> openStructure(index));
            addActionIfEnabled(addStructure, e -> addNewStructure());
            addActionIfEnabled(removeStructure, e -> { 
                // Selects the clicked cell if the selection has become empty by the time the
                // action runs, then removes the selection.
                ensureSelection(index);
                removeSelected();
            });
                  
            // Paste is checked against the clipboard while the menu is built and is disabled if
            // the content can't be imported; that is why it does not go through
            // addActionIfEnabled.
            if (copy.isEnabled() || paste.isEnabled()) {
                final StructureListView enclosing = StructureListView.this;
                addActionIfEnabled(copy, e -> TransferHandlerUtil.exportToClipboard(enclosing));
                if (paste.isEnabled() && TransferHandlerUtil.canImportFromClipboard(enclosing)) {
                    paste.addActionListener(e -> TransferHandlerUtil.importFromClipboard(enclosing));                    
                } else {
                    paste.setEnabled(false);
                }
            }
            
            // Selects rows 0 to size-1; the item is disabled for an empty list, so the interval is
            // never 0 to -1.
            addActionIfEnabled(selectAll, e -> setSelectionInterval(0, getModel().size() - 1));
            addActionIfEnabled(clearSelection, e -> clearSelection());
            
            addActionIfEnabled(displayProperty, e -> {
                final DisplayPropertyDialog dialog = new DisplayPropertyDialog(getDialogParent(), tableModel);
                dialog.setVisible(true);
            });
            
            addActionIfEnabled(addReference, e -> addReferenceToDocument(index));
            addActionIfEnabled(alignToMarkush, e -> {
                final AlignToMarkushDialog dialog = new AlignToMarkushDialog(getDialogParent(), tableModel);
                dialog.setVisible(true);
            });
           
        }

        /**
         * Disabled items get no listener at all, so an item enabled later would do nothing when
         * chosen.
         */
        private void addActionIfEnabled(final JMenuItem menuItem, final ActionListener actionListener) {
            if (menuItem.isEnabled()) {
                menuItem.addActionListener(actionListener);
            }
        }
    }
    
    @Override
    public StructureListModel getModel() {
        // The constructor installs a StructureListModel, which this cast relies on.
        return (StructureListModel) super.getModel();
    }

    @Override
    public String getContextKey() {
        return tableModel.getContextKey();
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // The list always matches the viewport's height, so together with the resize listener
        // there is no vertical scrolling.
        return true;
    }

    public void setDialogParent(final Container dialogParent) {
        this.dialogParent = dialogParent;
    }

    @Override
    public Container getDialogParent() {
        return dialogParent;
    }


    @Override
    public StructureTableModel getTableModel() {
        return tableModel;
    }

    @Override
    public boolean isReorderSupported() {
        // Drag reordering follows the model's editable flag.
        return tableModel.isEditable();
    }

    @Override
    public boolean isDropLocationVisibleWhenNotReordering() {
        return false;
    }

    @Override
    public List<Integer> getIndicesToReorder() {
        // The reorder set is exactly the current selection, in ascending index order.
        return Ints.asList(getSelectedIndices());
    }

    @Override
    public int convertToModelIndex(final TransferHandler.DropLocation location) {
        // Only list drop locations are accepted; the drop index is used directly as the model row
        // index.
        if (!(location instanceof JList.DropLocation)) {
            throw new IllegalArgumentException();
        }
        return ((JList.DropLocation) location).getIndex();
    }
    
    private class ReferenceLinkingSupportImpl implements ReferenceLinkingSupport {

        @Override
        public Molecule getTargetStructure() {
            final int selectedIndex = getSelectedIndex();
            // Uses the selected row, so a selection must exist. Colours are removed from the
            // returned molecule's document, so the structure handed to linking is uncoloured.
            final Molecule targetMolecule = tableModel.getMolecule(selectedIndex).cloneMoleculeWithDocument();
            final MDocument document = targetMolecule.getDocument();
            if (document != null) {
                document.removeColorsFromMolecules();
            }
            return targetMolecule;
        }

        @Override
        public void linkReference(final String ref) {
            // Ignored when nothing is selected or when the reference is null or empty.
            if (getSelectedIndex() != -1 && StringUtils.isNotEmpty(ref)) {
                tableModel.linkReference(getSelectedIndex(), ref);
            }
        }
    }
}

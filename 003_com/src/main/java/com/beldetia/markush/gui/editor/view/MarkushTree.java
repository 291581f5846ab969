/*
 * Shows a Markush structure as a Swing tree, with the scaffold as the root and R-group fragments
 * below it, driven by the tree model and selection model of a GuiFragmentModel. One node width
 * sets the row height, the child indents and the border together in setNodeWidth, and
 * getToolTipLocation reuses those sizes. Key presses, double clicks and popup menus turn user
 * actions into model changes: edit, rename, remove, exclude, bridge and expand in parent. Rename
 * and expand in parent build a new BasicClaimsFragmentModel from the current one and install it
 * with setFragmentModel. Save and restore callbacks on the tree model carry expansion and
 * selection across model changes.
 */
package com.beldetia.markush.gui.editor.view;

import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.common.view.ExtendedMouseAdapter;
import com.beldetia.markush.gui.common.view.MoleculeToolTip;
import com.beldetia.markush.gui.common.view.StructureEditorDialog;
import com.beldetia.markush.gui.datatransfer.FragmentEditorComponent;
import com.beldetia.markush.gui.datatransfer.FragmentTransferHandler;
import com.beldetia.markush.gui.datatransfer.MarkushTransferHandler;
import com.beldetia.markush.gui.datatransfer.TransferHandlerUtil;
import com.beldetia.markush.gui.editor.model.FragmentModelEditor;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.MarkushTreeNode;
import com.beldetia.markush.gui.editor.model.MarkushTreeState;
import com.beldetia.markush.gui.editor.model.UserActionException;
import com.beldetia.markush.gui.editor.model.events.CombinedFragmentModelSelectionEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.gui.editor.model.events.RgroupSelectionEvent;
import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.gui.util.UserSettingsUtils;
import com.beldetia.markush.model.BasicClaimsFragmentModel;
import com.beldetia.markush.model.ClaimsFragmentModel;
import com.beldetia.markush.util.ExpandRgroupUtils;
import com.beldetia.markush.util.FragmentModelUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DropMode;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

/**
 * Implements FragmentEditorComponent so transfer handlers and editor dialogs can ask it for the
 * model, the target R-group, the selected fragments and a dialog parent.
 */
public final class MarkushTree extends JTree implements FragmentEditorComponent {

    /**
     * Title and text of the warning editSelectedNode shows when the chosen R-group node reports it
     * is shown only partially.
     */
    private static final String CANNOT_EDIT_PARTIALLY_SHOWN_RGROUP_TITLE = "Cannot Edit R-group";

    private static final String CANNOT_EDIT_PARTIALLY_SHOWN_RGROUP_MESSAGE =
            "<html>The fragments of the selected R-group cannot be edited together,<br/>" +
            "because the R-group has more than 100 fragments.<br/><br/>" +
            "The fragments can still be edited one by one.</html>";

    static final int NODE_SPACING = 1;

    static final int ROOT_NODE_EXTRA_SPACING = 5;

    static final int PADDING = 5;

    static final int NODE_LABEL_HEIGHT = 17;

    static final int DEFAULT_NODE_WIDTH = 122;

    /**
     * Horizontal offset isClickInEmptyArea adds for its second probe, so clicks just left of a
     * node are not treated as empty.
     */
    static final int NODE_CLICK_LEFT_MARGIN_WIDTH = 30;

    /**
     * setNodeWidth rejects widths outside this range and the next one, leaving the previous width
     * in place.
     */
    static final int MIN_NODE_WIDTH = 65;

    static final int MAX_NODE_WIDTH = 400;

    /**
     * Cap that getNodeDisplayWidth applies while structures are hidden, so wide nodes shrink to
     * text width.
     */
    static final int MAX_NODE_WIDTH_WITHOUT_STRUCTURE = 122;

    /**
     * Row height used instead of the node width while structures are hidden.
     */
    static final int NODE_HEIGHT_WITHOUT_STRUCTURE = 25;

    /**
     * The display width is divided by these factors to get the left and right child indents; for a
     * display width of 122 that gives 40 and 20.
     */
    private static final int NODE_LEFT_CHILD_INDENT_FACTOR = 3;

    private static final int NODE_RIGHT_CHILD_INDENT_FACTOR = 6;

    private static final Color CLAIM_LABEL_COLOR = Color.GRAY;

    private static final float CLAIM_LABEL_FONT_SIZE = 18;

    private static final int CLAIM_LABEL_MARGIN = 20;

    /**
     * Built once for all trees from the default label font, in bold at size 18, and used only for
     * the claim caption.
     */
    private static final Font claimLabelFont =
            new JLabel().getFont().deriveFont(Font.BOLD, CLAIM_LABEL_FONT_SIZE);

    private final GuiFragmentModel fragModel;

    /**
     * Used only by copyWholeMarkush, apart from the FragmentTransferHandler installed on the tree,
     * so that menu item exports the whole Markush rather than the selection.
     */
    private final MarkushTransferHandler markushTransferHandler = new MarkushTransferHandler();

    private boolean displayStructures;

    /**
     * Starts at 0 until the constructor's first setNodeWidth call; after that it always lies
     * between MIN_NODE_WIDTH and MAX_NODE_WIDTH.
     */
    private double nodeWidth;

    /**
     * Kept as a field because getToolTipLocation reads its insets; it is rebuilt on each accepted
     * width change.
     */
    private EmptyBorder border;

    /**
     * A single tooltip instance: getToolTipText loads the hovered node's molecule into it and
     * createToolTip hands the same object to Swing.
     */
    private final MoleculeToolTip toolTip = new MoleculeToolTip();

    public MarkushTree(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;

        setModel(fragModel.getTreeModel());

        // The tree model calls these to capture the expanded and selected paths before a change
        // and to reapply them afterwards.
        fragModel.getTreeModel().setSaveStateCallback(this::saveState);
        fragModel.getTreeModel().setRestoreStateCallback(this::restoreState);

        setSelectionModel(fragModel.getSelectionModel().getTreeSelectionModel());
        // Any selection change repaints the whole tree rather than only the affected rows.
        getSelectionModel().addTreeSelectionListener(e -> repaint());

        fragModel.addListener(this::onModelChange);

        // Order matters: displayStructures is still false here, so this first call sets a row
        // height of 25; the following setDisplayStructures(true) runs setNodeWidth(122) again and
        // makes the rows 122 high.
        setNodeWidth(DEFAULT_NODE_WIDTH);
        setDisplayStructures(true);
        setCellRenderer(new MarkushTreeCellRenderer());
        setExpandsSelectedPaths(true);
        setShowsRootHandles(true);
        setScrollsOnExpand(true);
        setRootVisible(true);
        setToggleClickCount(0); // Prevent double mouse clicks on nodes from toggling them
        setDropMode(DropMode.USE_SELECTION);
        addKeyListener(new KeyAdapterImpl());
        addMouseListener(new MouseAdapterImpl());
        setTransferHandler(new FragmentTransferHandler());
        // The empty string only switches tooltips on; the actual text comes from getToolTipText
        // per node.
        setToolTipText(""); // Non-null text registers the tree for the per-node tooltips below
    }

    private void onModelChange(FragmentModelEvent event) {
        // Only selection events from the model scroll, bringing the lead selection into view after
        // the model selected something itself.
        if (event instanceof RgroupSelectionEvent || event instanceof CombinedFragmentModelSelectionEvent) {
            scrollPathToVisible(selectionModel.getLeadSelectionPath());
        }
    }

    /** @return {@code false} if the width cannot be accepted */
    public boolean setNodeWidth(double width) {
        // A rejected width, for example 50 or 450, returns before any field or UI property
        // changes.
        if ((width < MIN_NODE_WIDTH) || (width > MAX_NODE_WIDTH)) {
            return false;
        }
        nodeWidth = width;

        // With structures shown, rows are as high as the node is wide; the cast truncates, so a
        // width of 122.7 gives rows 122 high.
        int rowHeight = displayStructures ? (int) nodeWidth : NODE_HEIGHT_WITHOUT_STRUCTURE;
        setRowHeight(rowHeight);
        // Indents come from the display width, so with structures hidden a width of 300 is capped
        // to 122 and yields indents 40 and 20.
        int nodeLeftChildIndent = getNodeDisplayWidth() / NODE_LEFT_CHILD_INDENT_FACTOR;
        int nodeRightChildIndent = getNodeDisplayWidth() / NODE_RIGHT_CHILD_INDENT_FACTOR;

        // Requires the installed look and feel to use a BasicTreeUI subclass, since otherwise this
        // cast throws.
        BasicTreeUI treeUi = (BasicTreeUI) getUI();
        treeUi.setLeftChildIndent(nodeLeftChildIndent);
        treeUi.setRightChildIndent(nodeRightChildIndent);
        // The negative left inset equal to the right indent shifts all content left by that
        // amount; the top inset adds PADDING above the root.
        border = new EmptyBorder(PADDING, -nodeRightChildIndent, 0, 0);
        setBorder(border);

        return true;
    }

    public double getNodeWidth() {
        return nodeWidth;
    }

    public int getNodeDisplayWidth() {
        int nodeWidthInt = (int) Math.round(nodeWidth);
        // Example: a width of 300 displays as 300 with structures shown and as 122 without;
        // fractional widths are rounded first.
        return displayStructures ? nodeWidthInt : Math.min(nodeWidthInt, MAX_NODE_WIDTH_WITHOUT_STRUCTURE);
    }

    public void setDisplayStructures(boolean displayStructures) {
        this.displayStructures = displayStructures;
        // The result is ignored; this works because the constructor has already stored an accepted
        // width, whereas the initial 0 would be rejected.
        setNodeWidth(nodeWidth); // Resetting width, since in case of structures off it has to be limited
    }

    public boolean isDisplayStructures() {
        return displayStructures;
    }

    @Override
    public GuiFragmentModel getFragmentModel() {
        return fragModel;
    }

    @Override
    public int getTargetRgroupId() {
        // The target is the node of the lead selection path, so a selection must exist when this
        // is called.
        TreePath selectionPath = getLeadSelectionPath();
        MarkushTreeNode node = (MarkushTreeNode) selectionPath.getLastPathComponent();
        return node.getRgroupId();
    }

    /** @return for the scaffold an empty or a 1 element list, otherwise the fragments of the R-group */
    @Override
    public List<Molecule> getSelectedFragments() {
        // An empty scaffold yields an empty list, so callers see nothing to export rather than an
        // empty molecule.
        int targetRgroup = getTargetRgroupId();
        if (targetRgroup == -1) { // -1 denotes the scaffold
            Molecule scaffold = getFragmentModel().getScaffold();
            return scaffold.isEmpty() ? Collections.emptyList() : Collections.singletonList(scaffold);
        }

        // R-group fragments are read from the current claim of the model.
        return getFragmentModel().getCurrentClaim().getFragments(targetRgroup);
    }

    @Override
    public Component getDialogParent() {
        // Dialogs opened from this tree are parented to the tree's container rather than to the
        // tree itself.
        return this.getParent();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        // The caption appears only when the model has claims and the current claim carries a
        // number.
        if (fragModel.hasClaims()) {
            Optional<Integer> num = fragModel.getCurrentClaim().getNumber();

            if (num.isPresent()) {
                String caption = "Claim " + num.get();
                // Right-aligns within the narrower of the tree and its parent; with width 500 and
                // a caption 70 wide, the text starts at x = 500 - 70 - 20 = 410.
                int width = Math.min(getWidth(), getParent().getWidth());
                // Draws on a copy of the graphics context so font, colour and antialiasing do not
                // leak into later painting; the finally block disposes the copy on every path.
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    FontMetrics metrics = g.getFontMetrics(claimLabelFont);
                    g2.setFont(claimLabelFont);
                    g2.setColor(CLAIM_LABEL_COLOR);
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    // The baseline sits one ascent plus 15 pixels down, the margin minus the
                    // border padding.
                    g2.drawString(caption, width - metrics.stringWidth(caption) - CLAIM_LABEL_MARGIN, metrics.getAscent() + CLAIM_LABEL_MARGIN - PADDING);
                } finally {
                    g2.dispose();
                }
            }
        }
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // A null return tells Swing to hide the tooltip; otherwise the shared tooltip is loaded
        // with the node's molecule and caption before Swing asks for it.
        MarkushTreeNode node = getNodeForLocation(e.getX(), e.getY());
        if (node == null) {
            toolTip.clear();
            return null;
        } else {
            toolTip.init(node.getMolecule(), node.getNodeCaption());
            return node.getNodeCaption();
        }
    }

    @Override
    public Point getToolTipLocation(MouseEvent e) {
        MarkushTreeNode node = getNodeForLocation(e.getX(), e.getY());
        if (node == null) {
            return null;
        }

        // Places the tooltip just right of the node: each level adds both indents. With display
        // width 122, depth 2 and left inset -20, x = 122 + 2 * 60 - 20 + 1 = 223.
        int depth = node.getPath().length;
        int levelWidth = getNodeDisplayWidth() / NODE_LEFT_CHILD_INDENT_FACTOR
                + getNodeDisplayWidth() / NODE_RIGHT_CHILD_INDENT_FACTOR;
        int x = getNodeDisplayWidth() + depth * levelWidth + border.getBorderInsets().left + 1;
        int borderTop = border.getBorderInsets().top;
        // Snaps y to the top of the hovered row; with row height 122, top inset 5 and mouse y 300,
        // (300 - 5) / 122 = 2, so y = 244 + 5 + 3 = 252.
        int y = (e.getY() - borderTop) / getRowHeight() * getRowHeight() + borderTop + 1 + 2;

        return new Point(x, y);
    }

    @Override
    public JToolTip createToolTip() {
        return toolTip;
    }

    /**
     * Returns null when the point is not over any row's node bounds.
     */
    private MarkushTreeNode getNodeForLocation(int x, int y) {
        TreePath path = getPathForLocation(x, y);
        return path != null ? (MarkushTreeNode) path.getLastPathComponent() : null;
    }

    /**
     * Does nothing without a lead selection; the scaffold (id -1) opens the scaffold editor, while
     * an R-group opens the editor for all its fragments unless the node is flagged as partially
     * shown.
     */
    private void editSelectedNode() {
        MarkushTreeNode editedNode = getLastSelectedNode();
        if (editedNode != null) {
            int rgroupId = editedNode.getRgroupId();
            if (rgroupId == -1) {
                StructureEditorDialog.editScaffold(fragModel);
            } else { // It's an R-group fragment
                if (editedNode.isShownPartially()) {
                    DialogHandler.showWarningMessageDialog(getDialogParent(),
                                                           CANNOT_EDIT_PARTIALLY_SHOWN_RGROUP_MESSAGE,
                                                           CANNOT_EDIT_PARTIALLY_SHOWN_RGROUP_TITLE);
                } else {
                    StructureEditorDialog.editRgroup(fragModel, rgroupId);
                }
            }
        }
    }

    private MarkushTreeNode getLastSelectedNode() {
        TreePath leadSelectionPath = getSelectionModel().getLeadSelectionPath();
        if (leadSelectionPath != null) {
            return (MarkushTreeNode) leadSelectionPath.getLastPathComponent();
        } else {
            return null;
        }
    }

    private void renameRgroup(MarkushTreeNode node) {
        // The dialog is prefilled with the current display name, and a null answer means the user
        // cancelled.
        String currentName = fragModel.getDisplayName(node.getRgroupId());
        String answer = (String) DialogHandler.showInputDialog(getDialogParent(),
                                                               "New R-group name:",
                                                               "Rename R-group",
                                                               currentName);

        if (answer != null) {
            String newName = answer.trim();
            // Compares against every other R-group's display name; the node's own id is skipped,
            // so confirming its current name is not a conflict.
            boolean conflict = FragmentModelUtils.collectAllRgroupIds(fragModel).stream()
                                                 .filter(rgId -> rgId != node.getRgroupId())
                                                 .anyMatch(rgId -> newName.equals(fragModel.getDisplayName(rgId)));
            if (conflict) {
                DialogHandler.showErrorMessageDialog(getDialogParent(),
                                                     "\"" + newName + "\" is already used.",
                                                     "Conflicting Name");
                return;
            }

            // The rename goes into a new model built from the current one; setFragmentModel
            // installs it only when renameRgroup returns without throwing.
            try {
                ClaimsFragmentModel tempModel = new BasicClaimsFragmentModel(fragModel);
                FragmentModelUtils.renameRgroup(tempModel, node.getRgroupId(), newName);
                fragModel.setFragmentModel(tempModel);
            } catch (IllegalArgumentException ex) {
                // An IllegalArgumentException from the rename is shown as an error, and the
                // original model is left installed.
                DialogHandler.showErrorMessageDialog(getDialogParent(), ex.getMessage(), "Error");
            }
        }
    }

    public void expandAllNodes() {
        // getRowCount is evaluated again on each pass; expanding row i inserts its children below
        // it, so the loop reaches and expands every descendant in one sweep.
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }

    public void collapseAllNodes() {
        // Works from the bottom row upward so that collapsing a row never shifts the indices still
        // to be visited.
        for (int i = getRowCount() - 1; i >= 1; i--) { // Leave root node as is
            collapseRow(i);
        }
    }

    private void selectRgroupNode(int rgroupId) {
        // Walks the tree in preorder and selects only the first node whose id matches; with no
        // match the current selection is left unchanged.
        for (Enumeration<?> enumeration = ((MarkushTreeNode) treeModel.getRoot()).preorderEnumeration(); enumeration.hasMoreElements();) {
            MarkushTreeNode node = (MarkushTreeNode) enumeration.nextElement();
            if (node.getRgroupId() == rgroupId) {
                TreePath path = new TreePath(node.getPath());
                getSelectionModel().clearSelection();
                getSelectionModel().addSelectionPath(path);
                break;
            }
        }
    }

    private MarkushTreeState saveState() {
        return new MarkushTreeState(getOpenedPaths(), getSelectedPaths());
    }

    private void restoreState(MarkushTreeState state) {
        // Expands the saved paths first, then replaces the selection in a single call.
        state.getOpenedPaths().forEach(this::expandPath);
        selectionModel.setSelectionPaths(state.getSelectedPaths().toArray(new TreePath[0]));
    }

    /**
     * This records only the expanded visible rows, so collapsed nodes stay collapsed when
     * restored.
     */
    private List<TreePath> getOpenedPaths() {
        // Rows are scanned from top to bottom, so a parent's path always comes before its
        // children's paths, which is the order restoreState expands them.
        List<TreePath> paths = new ArrayList<>();
        for (int i = 0; i < getRowCount(); i++) {
            if (isExpanded(i)) {
                paths.add(getPathForRow(i));
            }
        }
        return paths;
    }

    private List<TreePath> getSelectedPaths() {
        return Arrays.asList(selectionModel.getSelectionPaths());
    }

    private class KeyAdapterImpl extends KeyAdapter {

        /**
         * Every handled key is consumed even when the model is read-only, so JTree's own bindings
         * for these keys never run.
         */
        @Override
        public void keyPressed(KeyEvent e) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                    if (fragModel.isEditable()) {
                        editSelectedNode();
                    }
                    e.consume();
                    break;
                case KeyEvent.VK_F2:
                    // F2 renames only real R-groups: the scaffold (-1) and bridge nodes are
                    // ignored.
                    MarkushTreeNode node = getLastSelectedNode();
                    if (node != null && fragModel.isEditable()) {
                        int rgroupId = node.getRgroupId();
                        if ((rgroupId > -1) && !fragModel.isBridge(rgroupId)) {
                            renameRgroup(node);
                        }
                    }
                    e.consume();
                    break;
                case KeyEvent.VK_DELETE:
                    if (fragModel.isEditable()) {
                        removeSelected();
                    }
                    e.consume();
                    break;
                case KeyEvent.VK_E:
                    // A plain E is consumed as well, so it also never reaches JTree's type-ahead
                    // navigation.
                    if (e.isControlDown() && fragModel.isEditable() && fragModel.hasClaims()) {
                        excludeSelected();
                    }
                    e.consume();
                    break;
                case KeyEvent.VK_SPACE:
                    // Space toggles only the lead path and leaves the rest of a multiple selection
                    // alone.
                    TreePath treePath = getLeadSelectionPath();
                    if (treePath != null) {
                        if (isExpanded(treePath)) {
                            collapsePath(treePath);
                        } else {
                            expandPath(treePath);
                        }
                    }
                    e.consume();
                    break;
                case KeyEvent.VK_ESCAPE:
                    clearSelection();
                    e.consume();
                    break;
                default:
            }
        }
    }

    private void removeSelected() {
        // Every selected id is passed, including -1 when the root is selected; the scaffold menu's
        // Clear Scaffold reaches the scaffold this way.
        FragmentModelEditor.removeRgroups(fragModel, getSelectedRgroups());
    }

    private void excludeSelected() {
        try {
            // A UserActionException from the model is shown as an error dialog rather than
            // propagated.
            FragmentModelEditor.excludeRgroups(fragModel, getSelectedRgroups());
        } catch (UserActionException e) {
            DialogHandler.showErrorMessageDialog(getDialogParent(), e.getMessage(), "Cannot Exclude");
        }
    }

    private List<Integer> getSelectedRgroups() {
        // With no selection, getSelectionPaths returns null, and this turns that into an empty
        // list; otherwise ids follow the order of the selection paths.
        TreePath[] selectionPaths = getSelectionPaths();
        if (selectionPaths == null) {
            return Collections.emptyList();
        }
        return Stream.of(selectionPaths)
                     .map(path -> (MarkushTreeNode) path.getLastPathComponent())
                     .map(MarkushTreeNode::getRgroupId)
                     .collect(Collectors.toList());
    }

    private void copyWholeMarkush() {
        // Exports through markushTransferHandler so the clipboard gets the whole Markush rather
        // than the tree's selection.
        TransferHandlerUtil.exportToClipboard(this, markushTransferHandler);
    }

    /** A click counts as empty only if there is no node at the point nor a short distance to its right. */
    private boolean isClickInEmptyArea(int x, int y) {
        // Example: a click at x = 10 beside a node starting at x = 35 misses at 10 but hits at 40,
        // so it is not empty and the selection stays.
        return getPathForLocation(x, y) == null && getPathForLocation(x + NODE_CLICK_LEFT_MARGIN_WIDTH, y) == null;
    }

    private class MouseAdapterImpl extends ExtendedMouseAdapter {

        /**
         * Only left clicks in empty space clear the selection; other buttons never do.
         */
        @Override
        public void mouseClicked0(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)) { // Only if it's a left click
                if (isClickInEmptyArea(e.getX(), e.getY())) {
                    getSelectionModel().clearSelection();
                }
            }
        }

        @Override
        public void mouseDoubleLeftClicked(MouseEvent e) {
            // The event is consumed whether or not an edit follows; the clicked path becomes the
            // sole selection so editSelectedNode edits that node.
            e.consume();

            TreePath path = getPathForLocation(e.getX(), e.getY());
            if (fragModel.isEditable() && path != null) {
                setSelectionPath(path);
                editSelectedNode();
            }
        }

        @Override
        public void mousePopupTriggered(MouseEvent e) {
            // Menus appear only over a node of an editable model; a one-element path is the root,
            // which is the scaffold.
            TreePath path = getPathForLocation(e.getX(), e.getY());
            if (fragModel.isEditable() && path != null) {

                StructureEditorDialog.hideInstance();
                boolean isScaffold = (path.getPathCount() == 1);
                JPopupMenu popUp = isScaffold ? new ScaffoldPopupMenu(path)
                                              : new RgroupPopupMenu(path);
                popUp.show(MarkushTree.this, e.getX(), e.getY());
            }
        }
    }

    /**
     * Holds the items the scaffold and R-group menus share; the accelerators only show the
     * shortcut text, while Enter and Delete are acted on by KeyAdapterImpl.
     */
    private class AbstractRgroupPopupMenu extends JPopupMenu {

        final JMenuItem editAction = new JMenuItem("Edit R-group...", Icons.getIcon("marvin/sketch_mode16.png"));

        final JMenuItem clearAction = new JMenuItem("Clear R-group", Icons.getIcon("common/delete16.png"));

        final JMenuItem copy = new JMenuItem("Copy", Icons.getIcon("common/copy16.png"));

        final JMenuItem paste = new JMenuItem("Paste", Icons.getIcon("common/paste16.png"));

        AbstractRgroupPopupMenu() {

            editAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            clearAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK));
            paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK));
        }

        /**
         * Subclasses call this after laying out their items; whether paste can run is checked
         * once, when the menu is built, and the item is disabled if not.
         */
        void initBasicActions() {
            editAction.addActionListener(e -> editSelectedNode());
            clearAction.addActionListener(e -> removeSelected());
            copy.addActionListener(e -> TransferHandlerUtil.exportToClipboard(MarkushTree.this));
            if (TransferHandlerUtil.canImportFromClipboard(MarkushTree.this)) {
                paste.addActionListener(e -> TransferHandlerUtil.importFromClipboard(MarkushTree.this));
            } else {
                paste.setEnabled(false);
            }
        }
    }

    private class ScaffoldPopupMenu extends AbstractRgroupPopupMenu {

        ScaffoldPopupMenu(TreePath path) {
            // Makes the scaffold the sole selection so Edit, Clear and Copy act on it rather than
            // on an earlier selection.
            StructureEditorDialog.hideInstance();
            MarkushTree.this.setSelectionPath(path);

            editAction.setText("Edit Scaffold...");
            clearAction.setText("Clear Scaffold");

            copy.setText("Copy Scaffold");

            JMenuItem copyMarkush = new JMenuItem("Copy Markush", Icons.getIcon("common/copy16.png"));
            JMenuItem editFileSegments = new JMenuItem("Edit File Segments...");

            add(editAction);
            add(clearAction);

            addSeparator();

            add(copy);
            add(copyMarkush);
            add(paste);

            if (UserSettingsUtils.isVmnMode()) {
                addSeparator();
                add(editFileSegments);
            }

            initBasicActions();

            // An empty scaffold disables both copy items and explains why in their tooltips; Copy
            // Markush gets a listener only when the scaffold is not empty.
            if (fragModel.getScaffold().isEmpty()) {
                copy.setEnabled(false);
                copyMarkush.setEnabled(false);
                copy.setToolTipText("The scaffold is empty");
                copyMarkush.setToolTipText("The scaffold is empty");
            } else {
                copyMarkush.addActionListener(e -> copyWholeMarkush());
            }

            editFileSegments.addActionListener(e -> {
                VmnFileSegmentDialog dialog = new VmnFileSegmentDialog(getDialogParent(), fragModel);
                dialog.setVisible(true);
            });
        }
    }

    private class RgroupPopupMenu extends AbstractRgroupPopupMenu {

        private final JMenuItem excludeFragments = new JMenuItem("Exclude Fragments", Icons.getIcon("common/hide16.png"));

        private final JMenuItem renameRgroup = new JMenuItem("Rename R-group...", Icons.getIcon("common/rename16.png"));

        private final JMenuItem bridgeAction = new JMenuItem("Create R-group Bridge");

        private final JMenuItem expandRgroup = new JMenuItem("Expand in Parent");

        /**
         * Right-clicking one of two selected sibling non-bridge nodes keeps both selected, and
         * only the bridge item stays active; otherwise the clicked node becomes the sole
         * selection.
         */
        RgroupPopupMenu(TreePath path) {
            StructureEditorDialog.hideInstance();

            RgroupBridgeId bridgeIdToBeCreated = getBridgeIdToBeCreated(path);
            boolean twoBridgeableNodesSelected = bridgeIdToBeCreated != null;
            if (!twoBridgeableNodesSelected) {
                MarkushTree.this.setSelectionPath(path);
            }

            excludeFragments.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK));
            renameRgroup.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));

            add(editAction).setEnabled(!twoBridgeableNodesSelected);
            add(clearAction).setEnabled(!twoBridgeableNodesSelected);
            add(renameRgroup).setEnabled(!twoBridgeableNodesSelected);

            if (fragModel.hasClaims()) {
                addSeparator();
                add(excludeFragments).setEnabled(!twoBridgeableNodesSelected);
            }

            addSeparator();
            add(copy).setEnabled(!twoBridgeableNodesSelected);
            add(paste).setEnabled(!twoBridgeableNodesSelected);

            addSeparator();
            add(bridgeAction);
            add(expandRgroup).setEnabled(!twoBridgeableNodesSelected);

            MarkushTreeNode node = (MarkushTreeNode) path.getLastPathComponent();
            initBridgeAction(bridgeIdToBeCreated, node);

            // In bridge mode the other items are disabled and get no listeners at all.
            if (!twoBridgeableNodesSelected) {
                initBasicActions();
                initRenameAction(node);
                initExcludeAction();
                initExpandRgroupAction(path, node);
            }
        }

        private void initRenameAction(MarkushTreeNode node) {
            // Bridge nodes cannot be renamed, so the item is taken out of the menu instead of
            // disabled.
            if (fragModel.isBridge(node.getRgroupId())) {
                remove(renameRgroup);
            } else {
                renameRgroup.addActionListener(e -> renameRgroup(node));
            }
        }

        private void initExcludeAction() {
            excludeFragments.addActionListener(e -> excludeSelected());
        }

        private void initExpandRgroupAction(TreePath path, MarkushTreeNode node) {
            int rgroupId = node.getRgroupId();
            // The checks run when the item is chosen; for example, with path [root, R1] and R1
            // holding two fragments, the third warning appears and nothing changes.
            expandRgroup.addActionListener(e -> {
                if (fragModel.isBridge(rgroupId)) {
                    DialogHandler.showWarningMessageDialog(getDialogParent(),
                                                           "Cannot expand R-group bridges.",
                                                           "Cannot Expand");
                    return;
                }
                if (isPartOfBridge(rgroupId)) {
                    DialogHandler.showWarningMessageDialog(getDialogParent(),
                                                           "Cannot expand R-groups which are used in bridges.",
                                                           "Cannot Expand");
                    return;
                }
                if (path.getPathCount() == 2 && fragModel.getFragmentCount(rgroupId) != 1) { // 0th element is the root
                    DialogHandler.showWarningMessageDialog(getDialogParent(),
                                                           "An R-group can only be expanded in the scaffold if it has exactly 1 fragment definition.",
                                                           "Cannot Expand");
                    return;
                }

                // The fragment is expanded into its parent's R-group, which is -1 when the parent
                // is the scaffold root; the result is built in a new model and installed
                // afterwards.
                MarkushTreeNode targetNode = node.getParent();
                int targetRgroupId = targetNode.getRgroupId();

                ClaimsFragmentModel tempModel = new BasicClaimsFragmentModel(fragModel);
                ExpandRgroupUtils.expand(tempModel, rgroupId, targetRgroupId);
                fragModel.setFragmentModel(tempModel);
            });
        }

        private void initBridgeAction(RgroupBridgeId bridgeIdToBeCreated, MarkushTreeNode node) {
            // A single bridge node turns the item into Remove; every other case wires the create
            // path, which warns when no valid pair is selected.
            if ((bridgeIdToBeCreated == null) && fragModel.isBridge(node.getRgroupId())) {
                bridgeAction.setText("Remove R-group Bridge");
                bridgeAction.addActionListener(e -> fragModel.removeBridge(fragModel.getBridgeId(node.getRgroupId())));
            } else {
                bridgeAction.addActionListener(e -> {
                    if (bridgeIdToBeCreated == null) {
                        DialogHandler.showWarningMessageDialog(getDialogParent(),
                                                               "Two R-groups on the same level should be selected for creating a bridge.",
                                                               "Cannot Create Bridge");
                        return;
                    }
                    // An existing bridge for the same pair is reused, and in both cases the
                    // bridge's own R-group node is then selected.
                    if (!fragModel.containsBridge(bridgeIdToBeCreated)) {
                        fragModel.createBridge(bridgeIdToBeCreated);
                    }
                    selectRgroupNode(fragModel.getRgroupId(bridgeIdToBeCreated));
                });
            }
        }

        /** @return {@code null} if the bridge cannot be created, otherwise the {@code RgroupBridgeId} */
        private RgroupBridgeId getBridgeIdToBeCreated(TreePath path) {
            // Any selection other than exactly two paths cannot form a bridge.
            TreePath[] selectionPaths = getSelectionPaths();
            if ((selectionPaths == null) || selectionPaths.length != 2) {
                return null; // Only two R-groups can be bridged
            }

            MarkushTreeNode node1 = (MarkushTreeNode) selectionPaths[0].getLastPathComponent();
            MarkushTreeNode node2 = (MarkushTreeNode) selectionPaths[1].getLastPathComponent();
            MarkushTreeNode currentNode = (MarkushTreeNode) path.getLastPathComponent();

            // Check whether these are the nodes on which right mouse button was triggered
            boolean bridgeable = (node1 == currentNode || node2 == currentNode)
                              // and whether they are brother nodes
                              && (node1.getParent() == node2.getParent())
                              // and whether none of them is a bridge
                              && !fragModel.isBridge(node1.getRgroupId())
                              && !fragModel.isBridge(node2.getRgroupId());
            // The ids keep the order of the selection paths; the pair qualifies only if the
            // clicked node is one of them, both share a parent and neither is a bridge.
            return bridgeable ? new RgroupBridgeId(node1.getRgroupId(), node2.getRgroupId()) : null;
        }

        private boolean isPartOfBridge(int rgroupIdToExpand) {
            // Checks both ends of every bridge, so an R-group used on either side blocks expanding
            // it.
            return fragModel.getBridgeIds().stream()
                            .anyMatch(bid -> bid.getRgroupId1() == rgroupIdToExpand || bid.getRgroupId2() == rgroupIdToExpand);
        }
    }
}

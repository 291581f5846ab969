/*
 * Shows a fragment model's tree and selection in a JTree whose rows are sized so each node can
 * hold a structure drawing. The constructor takes the tree and selection models from the fragment
 * model, repaints on every selection change and scrolls to the lead selection when the model
 * reports a selection change. setNodeWidth derives the row height, the UI's child indents and a
 * negative left border from one node width. getToolTipLocation reuses the same indent factors and
 * border to place the shared molecule tooltip beside the hovered node. Key and mouse adapters
 * toggle expansion with space, clear the selection with Escape, and clear it on left clicks in
 * empty area.
 */
package com.beldetia.markush.ijc.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.ijc.datatransfer.FragmentEditorComponent;
import com.beldetia.markush.ijc.datatransfer.FragmentTransferHandler;
import com.beldetia.markush.ijc.model.GuiFragmentModel;
import com.beldetia.markush.ijc.model.MarkushTreeNode;

import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

/**
 * A special JTree implementation showing the Markush fragment tree.
 */
@Deprecated
final class MarkushTree extends JTree implements FragmentEditorComponent {

    /**
     * Layout values shared with MarkushTreeCellRenderer: the caption height, the padding around
     * the drawing area and the spacing used for the selection marker and the tooltip position.
     */
    static final int NODE_SPACING = 1;
    static final int ROOT_NODE_EXTRA_SPACING = 5;
    static final int PADDING = 5;
    static final int NODE_LABEL_HEIGHT = 17;

    /**
     * Applied by the constructor; also the cap on the displayed width when structures are hidden.
     */
    static final int DEFAULT_NODE_WIDTH = 122;

    /**
     * A click up to this many pixels left of a node still counts as a click on it (see
     * isClickInEmptyArea).
     */
    static final int NODE_CLICK_LEFT_MARGIN_WIDTH = 30;

    /**
     * setNodeWidth rejects any width outside 65 to 400.
     */
    static final int MIN_NODE_WIDTH = 65;
    static final int MAX_NODE_WIDTH = 400;

    static final int MAX_NODE_WIDTH_WITHOUT_STRUCTURE = DEFAULT_NODE_WIDTH;
    static final int NODE_HEIGHT_WITHOUT_STRUCTURE = 25;


    /**
     * The display width is divided by these to get the indents, e.g. 122 gives a left indent of 40
     * and a right indent of 20.
     */
    private static final int NODE_LEFT_CHILD_INDENT_FACTOR = 3;
    private static final int NODE_RIGHT_CHILD_INDENT_FACTOR = 6;

    private final GuiFragmentModel fragModel;

    /**
     * When true, rows are square (row height equals node width); otherwise rows are 25 pixels
     * high.
     */
    private boolean displayStructures;
    private double nodeWidth;

    /**
     * Kept so getToolTipLocation can read its insets; replaced on every accepted width.
     */
    private EmptyBorder border;

    /**
     * The single tooltip instance handed out by createToolTip and refilled by getToolTipText.
     */
    private final MoleculeToolTip toolTip = new MoleculeToolTip();

    /**
     * Constructor.
     *
     * @param fragModel the fragment model.
     */
    MarkushTree(final GuiFragmentModel fragModel) {
        this.fragModel = fragModel;

        setModel(fragModel.getTreeModel());
        setSelectionModel(fragModel.getSelectionModel().getTreeSelectionModel());

        getSelectionModel().addTreeSelectionListener((e) -> repaint());

        fragModel.addSelectionListener(this::onModelChange);

        // The width must be set before setDisplayStructures, which re-applies the current width;
        // the field's initial 0 is below MIN_NODE_WIDTH and would be rejected, leaving the row
        // height unset.
        setNodeWidth(DEFAULT_NODE_WIDTH);
        setDisplayStructures(true);

        setCellRenderer(new MarkushTreeCellRenderer());
        setExpandsSelectedPaths(true);
        setShowsRootHandles(true);
        setScrollsOnExpand(true);
        setRootVisible(true);
        // A count of 0 stops mouse clicks from expanding or collapsing nodes; expansion is left to
        // the handles and the space key.
        setToggleClickCount(0);

        // During a drag the drop target is shown by moving the selection.
        setDropMode(DropMode.USE_SELECTION);

        addKeyListener(new KeyAdapterImpl());
        addMouseListener(new MouseAdapterImpl());

        setTransferHandler(new FragmentTransferHandler());

        // A non-null text registers the tree with the tooltip manager, so
        // getToolTipText(MouseEvent) below is asked for each hover.
        setToolTipText("");
    }

    private void onModelChange() {
        scrollPathToVisible(selectionModel.getLeadSelectionPath());
    }

    /**
     * Returns false and changes nothing for an out-of-range width. Example: width 122 with
     * structures gives row height 122, indents 40 and 20, and a left border of -20; without
     * structures the row height is 25.
     */
    public boolean setNodeWidth(final double width) {
        if (width < MIN_NODE_WIDTH || width > MAX_NODE_WIDTH) {
            return false;

        } else {
            nodeWidth = width;
            // The cast truncates (150.7 gives 150) while getNodeDisplayWidth rounds (151).
            int rowHeight = displayStructures ? (int) nodeWidth : NODE_HEIGHT_WITHOUT_STRUCTURE;
            setRowHeight(rowHeight);

            final int nodeLeftChildIndent = this.getNodeDisplayWidth() / NODE_LEFT_CHILD_INDENT_FACTOR;
            final int nodeRightChildIndent = this.getNodeDisplayWidth() / NODE_RIGHT_CHILD_INDENT_FACTOR;

            // The cast requires the installed UI to extend BasicTreeUI.
            final BasicTreeUI treeUi = (BasicTreeUI) this.getUI();

            treeUi.setLeftChildIndent(nodeLeftChildIndent);
            treeUi.setRightChildIndent(nodeRightChildIndent);

            // The negative left inset shifts the content left by the right child indent, with
            // PADDING above it.
            border = new EmptyBorder(PADDING, -nodeRightChildIndent, 0, 0);
            setBorder(border);

            return true;
        }
    }

    public double getNodeWidth() {
        return nodeWidth;
    }

    /**
     * Rounds the stored width; without structures the result is capped at 122, so a width of 300
     * displays as 122.
     */
    public int getNodeDisplayWidth() {
        int nodeWidthInt = (int) Math.round(nodeWidth);
        return displayStructures ? nodeWidthInt : Math.min(nodeWidthInt, MAX_NODE_WIDTH_WITHOUT_STRUCTURE);
    }

    /**
     * Re-applies the current width so the row height and indents follow the new mode; the boolean
     * result is ignored.
     */
    public void setDisplayStructures(final boolean displayStructures) {
        this.displayStructures = displayStructures;
        setNodeWidth(nodeWidth);
    }

    public boolean isDisplayStructures() {
        return displayStructures;
    }

    /**
     * Requires a lead selection path; the id comes from the last node on that path.
     */
    public int getTargetRgroupId() {
        final TreePath selectionPath = getLeadSelectionPath();
        final MarkushTreeNode node = (MarkushTreeNode) selectionPath.getLastPathComponent();
        return node.getRgroupId();
    }

    @Override
    public List<Molecule> getSelectedFragments() {
        // An R-group id of -1 stands for the scaffold; an empty scaffold yields an empty list
        // rather than a list holding it.
        int targetRgroup = getTargetRgroupId();
        if (targetRgroup == -1) {
            Molecule scaffold = fragModel.getScaffold();
            return scaffold.isEmpty() ? List.of() : List.of(scaffold);
        } else {
            return fragModel.getFragments(targetRgroup);
        }
    }

    @Override
    public String getToolTipText(final MouseEvent e) {
        // Over a node the shared tooltip is loaded with its molecule and caption and the caption
        // is returned, which keeps the tip shown; elsewhere the tip is cleared and null suppresses
        // it.
        final MarkushTreeNode node = getNodeForLocation(e.getX(), e.getY());

        if (node == null) {
            toolTip.clear();
            return null;
        }

        toolTip.init(node.getMolecule(), node.getNodeCaption());
        return node.getNodeCaption();
    }

    @Override
    public Point getToolTipLocation(final MouseEvent e) {
        final MarkushTreeNode node = getNodeForLocation(e.getX(), e.getY());

        if (node == null) {
            return null;
        }

        // Places the tip right of the node at its depth. Example with width 122 at the root: depth
        // 1, levelWidth 40 + 20 = 60, border left -20, so x = 122 + 60 - 20 + 1 = 163.
        final int depth = node.getPath().length;
        final int levelWidth = getNodeDisplayWidth() / NODE_LEFT_CHILD_INDENT_FACTOR + getNodeDisplayWidth() / NODE_RIGHT_CHILD_INDENT_FACTOR;

        final int x = getNodeDisplayWidth() + depth * levelWidth + border.getBorderInsets().left + NODE_SPACING;
        final int borderTop = border.getBorderInsets().top;
        // Snaps y to the top of the hovered row: with row height 122, top inset 5 and mouse y 200,
        // (195 / 122) = 1 row, so y = 122 + 5 + 1 + 2 = 130.
        final int y = (e.getY() - borderTop) / getRowHeight() * getRowHeight() + borderTop + NODE_SPACING + 2;
        return new Point(x, y);
    }

    @Override
    public JToolTip createToolTip() {
        return toolTip;
    }

    private MarkushTreeNode getNodeForLocation(final int x, final int y) {
        final TreePath path = getPathForLocation(x, y);
        return path != null ? (MarkushTreeNode) path.getLastPathComponent() : null;
    }

    /**
     * Expands the whole markush tree, that means all its nodes.
     */
    public void expandAllNodes() {
        // getRowCount is re-read each pass, so rows revealed by an expansion are visited as well
        // and every depth gets expanded.
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }

    /**
     * Collapses the whole markush tree, that means all its nodes except the root.
     */
    public void collapseAllNodes() {
        // Going bottom-up keeps indices of rows not yet visited stable; stopping at 1 leaves the
        // root row expanded.
        for (int i = getRowCount() - 1; i >= 1; i--) {
            collapseRow(i);
        }
    }

    private class KeyAdapterImpl extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            // Space toggles the lead path and is consumed even with no selection; Escape clears
            // the selection.
            switch (e.getKeyCode()) {
                case KeyEvent.VK_SPACE:
                    TreePath leadSelectionPath = getLeadSelectionPath();
                    if (leadSelectionPath != null) {
                        if (isExpanded(leadSelectionPath)) {
                            collapsePath(leadSelectionPath);
                        } else {
                            expandPath(leadSelectionPath);
                        }
                    }
                    e.consume();
                    break;
                case KeyEvent.VK_ESCAPE:
                    clearSelection();
                    e.consume();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A click is empty only if neither the point nor the point 30 pixels to its right hits a row,
     * so clicks in the indent just left of a node keep the selection.
     */
    private boolean isClickInEmptyArea(int x, int y) {
        return getPathForLocation(x, y) == null
                && getPathForLocation(x + NODE_CLICK_LEFT_MARGIN_WIDTH, y) == null;
    }

    private class MouseAdapterImpl extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e) && isClickInEmptyArea(e.getX(), e.getY())) {
                getSelectionModel().clearSelection();
            }
        }
    }
}

/*
 * Renders each tree node as a panel with a caption label on top and, when the tree shows
 * structures, the node's molecule painted in the area below. getTreeCellRendererComponent copies
 * the node's state into fields and recomputes the drawing rectangles; paintBorder and
 * paintComponent then read those fields, so they depend on that call having been made for the same
 * node. Selected nodes, and unselected nodes sharing an R-group id with any selected node, get a
 * coloured marker drawn by AbstractMoleculeListCellRenderer. An empty root scaffold gets a hint
 * panel inviting a double click.
 */
package com.beldetia.markush.ijc.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.ijc.model.MarkushTreeNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The renderer component for entries of the Markush fragment tree.
 */
@Deprecated
class MarkushTreeCellRenderer extends JPanel implements TreeCellRenderer {

    /**
     * Background of the caption label.
     */
    public static final Color RGROUP_DEFAULT_BACKGROUND = new Color(244, 244, 240);
    public static final Color BORDER_COLOR = Color.DARK_GRAY;

    /**
     * One renderer instance is reused for every row, so these fields are overwritten on each
     * render call.
     */
    private MarkushTree markushTree;
    private MarkushTreeNode node;

    private Molecule molecule;
    private boolean selected;
    /**
     * True only for an unselected node whose R-group id matches a selected node's id.
     */
    private boolean multiOccurence;
    private int nodeWidth;
    private int nodeHeight;

    private Rectangle outerRect;
    private Rectangle innerRect;

    /**
     * Constructor.
     */
    MarkushTreeCellRenderer() {
        setBorder(createNodeBorder());
        setLayout(new BorderLayout());
    }

    @Override
    public Component getTreeCellRendererComponent(final JTree tree,
            final Object value,
            final boolean isSelected,
            final boolean expanded,
            final boolean leaf,
            final int row,
            final boolean hasFocus) {

        markushTree = (MarkushTree) tree;
        node = (MarkushTreeNode) value;
        molecule = node.getMolecule();
        selected = isSelected;
        // Selected nodes are excluded so they keep the selection colour rather than the
        // multi-occurrence colour.
        multiOccurence = !selected && isMultiOccurrence();
        nodeWidth = markushTree.getNodeDisplayWidth();
        nodeHeight = markushTree.getRowHeight();
        setPreferredSize(new Dimension(nodeWidth, nodeHeight));
        // Drops the children added for the previously rendered node.
        removeAll();

        final JLabel nodeCaption = new NodeCaptionLabel();
        add(nodeCaption, BorderLayout.NORTH);

        // The drawing area lies below the caption. Example with width and height 122: outer (0,
        // 17, 122, 105), inner (5, 22, 112, 95).
        outerRect = new Rectangle(0, MarkushTree.NODE_LABEL_HEIGHT, nodeWidth, nodeHeight - MarkushTree.NODE_LABEL_HEIGHT);
        innerRect = new Rectangle(outerRect.x + MarkushTree.PADDING, outerRect.y + MarkushTree.PADDING,
                outerRect.width - 2 * MarkushTree.PADDING, outerRect.height - 2 * MarkushTree.PADDING);

        // The hint appears only on the root, with structures shown and an empty molecule.
        if (node.isRoot() && markushTree.isDisplayStructures() && molecule.isEmpty()) {
            add(createEmptyScaffoldPanel(), BorderLayout.CENTER);
        }

        return this;
    }

    private static Border createNodeBorder() {
        // A 3/2 pixel empty margin outside a 1 pixel dark line.
        final Border emptyBorder = BorderFactory.createEmptyBorder(3, 2, 3, 2);
        final Border nodeBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, BORDER_COLOR);
        return BorderFactory.createCompoundBorder(emptyBorder, nodeBorder);
    }

    @Override
    protected void paintBorder(final Graphics g) {
        super.paintBorder(g);

        // The marker spans the full width and the row height minus NODE_SPACING above and below,
        // e.g. y 1 and height 120 for a 122 pixel row.
        if (selected || multiOccurence) {
            AbstractMoleculeListCellRenderer.drawSelectionMarker(g,
                    0, MarkushTree.NODE_SPACING, outerRect.width, markushTree.getRowHeight() - 2 * MarkushTree.NODE_SPACING,
                    selected ? AbstractMoleculeListCellRenderer.SELECTION_MARKER_COLOR : AbstractMoleculeListCellRenderer.MULTI_OCCURRENCE_MARKER_COLOR);
        }
    }
    
    /**
     * Scans every selection path for the same R-group id; with nothing selected the paths are null
     * and the result is false.
     */
    private boolean isMultiOccurrence() {
        TreeSelectionModel selectionModel = markushTree.getSelectionModel();
        TreePath[] selectionPaths = selectionModel.getSelectionPaths();
        int rgroupId = node.getRgroupId();
        if (selectionPaths != null) {
            for (TreePath selectionPath : selectionPaths) {
                MarkushTreeNode selectedNode = (MarkushTreeNode) selectionPath.getLastPathComponent();
                if (selectedNode.getRgroupId() == rgroupId) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void paintComponent(final Graphics g) {
        // Nothing is filled here when structures are hidden, so only the caption child shows.
        if (markushTree.isDisplayStructures()) {
            MoleculeDisplayComponent.paintMolecule(g, innerRect, molecule, Color.WHITE);
        }
    }

    private JPanel createEmptyScaffoldPanel() {
        final JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Below 100 pixels the hint panel stays blank white.
        if (nodeWidth < 100) {
            return panel;
        }

        JLabel label1 = new JLabel("Double click here");
        label1.setAlignmentX(0.5f);
        label1.setForeground(Color.LIGHT_GRAY);

        JLabel label2 = new JLabel("to set the scaffold");
        label2.setAlignmentX(0.5f);
        label2.setForeground(Color.LIGHT_GRAY);

        panel.add(Box.createVerticalGlue());
        panel.add(label1);
        panel.add(Box.createVerticalStrut(4));
        panel.add(label2);
        panel.add(Box.createVerticalGlue());

        // 10 point text below 120 pixels wide, otherwise 11 point.
        final Font font = nodeWidth < 120
                ? label1.getFont().deriveFont(10f).deriveFont(Font.PLAIN)
                : label1.getFont().deriveFont(11f).deriveFont(Font.PLAIN);

        label1.setFont(font);
        label2.setFont(font);

        return panel;
    }

    private class NodeCaptionLabel extends JLabel {

        NodeCaptionLabel() {
            // Reads the outer node and nodeWidth fields, so it must be created after
            // getTreeCellRendererComponent has set them.
            super(node.getNodeCaption(), SwingConstants.LEFT);
            setOpaque(true);
            setPreferredSize(new Dimension(nodeWidth, MarkushTree.NODE_LABEL_HEIGHT));
            setBorder(createCaptionBorder());
            setBackground(RGROUP_DEFAULT_BACKGROUND);
        }

        private Border createCaptionBorder() {
            final Border emptyBorder = BorderFactory.createEmptyBorder(0, 4, 0, 4);
            final Border lineBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR);
            // The bottom line separating caption from drawing is drawn only when structures are
            // shown.
            return markushTree.isDisplayStructures()
                    ? BorderFactory.createCompoundBorder(lineBorder, emptyBorder)
                    : emptyBorder;
        }
    }
}

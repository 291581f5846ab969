/*
 * Renders each Markush tree node as a framed panel with a caption strip on top and, when the tree
 * displays structures, the node's molecule drawn in an inset area below it. One panel instance
 * serves every node: getTreeCellRendererComponent stores the tree, node, molecule, flags and size
 * in fields, and paintBorder, paintComponent and the inner caption label read those fields later,
 * so painting depends on that call coming first. The caption takes its background from the R-group
 * hit status and its icon from the checker status. A selected node gets a selection marker, and an
 * unselected node sharing its R-group id with a selected node gets a multi-occurrence marker.
 */
package com.beldetia.markush.gui.editor.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.common.view.AbstractMoleculeListCellRenderer;
import com.beldetia.markush.gui.common.view.MoleculeDisplayComponent;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.MarkushTreeNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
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
 * An implementation of {@link TreeCellRenderer} to display the tree nodes of a {@link MarkushTree}.
 */
class MarkushTreeCellRenderer extends JPanel implements TreeCellRenderer {
    
    /**
     * Shared by the outer matte border and by the caption's bottom line, so both frames match.
     */
    public static final Color BORDER_COLOR = Color.DARK_GRAY;
    
    /**
     * Per-node state, overwritten on every getTreeCellRendererComponent call and read during
     * painting of the reused panel.
     */
    private MarkushTree markushTree;
    private MarkushTreeNode node;
    private Molecule molecule;
    private boolean selected;
    private boolean multiOccurence;
    private int nodeWidth;
    private int nodeHeight;
    
    /**
     * outerRect is the area below the caption in panel coordinates; innerRect is that area shrunk
     * by 5 pixels on each side and is where the molecule is drawn.
     */
    private Rectangle outerRect;
    private Rectangle innerRect;
    
    public MarkushTreeCellRenderer() {
        setBorder(createNodeBorder());
        setLayout(new BorderLayout());
    }
    
    
    // ---------- Implementation of the TreeCellRenderer interface. ----------
    
    
    @Override
    public Component getTreeCellRendererComponent(final JTree tree, final Object value,
            final boolean isSelected, final boolean expanded, final boolean leaf, final int row,
            final boolean hasFocus) {
        // These casts assume the renderer is installed only on a MarkushTree whose nodes are
        // MarkushTreeNode instances.
        markushTree = (MarkushTree) tree;
        node = (MarkushTreeNode) value;
        molecule = node.getMolecule();
        selected = isSelected;
        // Selected nodes are excluded because isMultiOccurrence would also match the node itself,
        // and the selection marker takes precedence.
        multiOccurence = !selected && isMultiOccurrence();
        nodeWidth = markushTree.getNodeDisplayWidth();
        nodeHeight = markushTree.getRowHeight();
        
        setPreferredSize(new Dimension(nodeWidth, nodeHeight));
        // Drops the caption and hint panel left from the previously rendered node.
        removeAll();

        // The label's constructor reads node, nodeWidth and markushTree, so it must be created
        // after those fields are set.
        final JLabel nodeCaption = new NodeCaptionLabel();
        add(nodeCaption, BorderLayout.NORTH);
        
        // Example: nodeWidth 150 and row height 120 give outerRect (0, 17, 150, 103) and innerRect
        // (5, 22, 140, 93).
        outerRect = new Rectangle(0, NodeCaptionLabel.HEIGHT, nodeWidth,
                nodeHeight - NodeCaptionLabel.HEIGHT);
        innerRect = new Rectangle(outerRect.x + 5, outerRect.y + 5, outerRect.width - 10,
                outerRect.height - 10);

        // Only an empty root with structures shown gets the hint; other nodes leave CENTER empty
        // so paintComponent's drawing shows through.
        if (node.isRoot() && markushTree.isDisplayStructures() && molecule.isEmpty()) {
            add(createEmptyScaffoldPanel(), BorderLayout.CENTER);
        }
        
        return this;
    }

    /**
     * 3 pixels of space above and below and 2 at the sides, outside a 1-pixel line.
     */
    private static Border createNodeBorder() {
        final Border emptyBorder = BorderFactory.createEmptyBorder(3, 2, 3, 2);
        final Border nodeBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, BORDER_COLOR);
        return BorderFactory.createCompoundBorder(emptyBorder, nodeBorder);
    }
    
    @Override
    protected void paintBorder(final Graphics g) {
        super.paintBorder(g);
        
        // The marker starts at y 1 and is the row height minus 2 tall, spanning the full node
        // width.
        if (selected || multiOccurence) {
            AbstractMoleculeListCellRenderer.drawSelectionMarker(
                    g, 0, 1, outerRect.width, markushTree.getRowHeight() - 2,
                    selected ? AbstractMoleculeListCellRenderer.SELECTION_MARKER_COLOR
                            : AbstractMoleculeListCellRenderer.MULTI_OCCURRENCE_MARKER_COLOR);
        }
    }

    /**
     * Returns true as soon as any selected path ends in a node with this node's R-group id; a null
     * selection array counts as no match.
     */
    private boolean isMultiOccurrence() {
        final TreeSelectionModel selectionModel = markushTree.getSelectionModel();
        final TreePath[] selectionPaths = selectionModel.getSelectionPaths();
        final int rgroupId = node.getRgroupId();
        
        if (selectionPaths != null) {
            for (final TreePath selectionPath : selectionPaths) {
                final MarkushTreeNode selectedNode = (MarkushTreeNode) selectionPath
                        .getLastPathComponent();
                if (selectedNode.getRgroupId() == rgroupId) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    @Override
    protected void paintComponent(final Graphics g) {
        // The molecule is drawn into innerRect on a white background, below the caption strip.
        if (markushTree.isDisplayStructures()) {
            MoleculeDisplayComponent.paintMolecule(g, innerRect, molecule, Color.WHITE);
        }
    }
    
    private JPanel createEmptyScaffoldPanel() {
        final JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // Nodes narrower than 100 pixels get a blank white panel without the hint text.
        if (nodeWidth < 100) {
            return panel;
        }

        final JLabel label1 = new JLabel("Double click here");
        label1.setAlignmentX(Component.CENTER_ALIGNMENT);
        label1.setForeground(Color.LIGHT_GRAY);
        final JLabel label2 = new JLabel("to set the scaffold");
        label2.setAlignmentX(Component.CENTER_ALIGNMENT);
        label2.setForeground(Color.LIGHT_GRAY);
        
        // Glue above and below centers the two lines vertically with a 4-pixel gap between them.
        panel.add(Box.createVerticalGlue());
        panel.add(label1);
        panel.add(Box.createVerticalStrut(4));
        panel.add(label2);
        panel.add(Box.createVerticalGlue());
        
        // 10-point plain text below 120 pixels of width, 11-point otherwise.
        final Font font = nodeWidth < 120 ? label1.getFont().deriveFont(10f).deriveFont(Font.PLAIN)
                : label1.getFont().deriveFont(11f).deriveFont(Font.PLAIN);
        label1.setFont(font);
        label2.setFont(font);

        return panel;
    }

    
    /**
     * Non-static so it can read the enclosing renderer's per-node fields while being built.
     */
    private class NodeCaptionLabel extends JLabel {

        /** Height of the caption label in pixels. */
        static final int HEIGHT = 17;

        /**
         * Status icon, drawn 20 pixels in from the right edge and 2 pixels from the top.
         */
        private final Image image;
        
        NodeCaptionLabel() {
            super(node.getNodeCaption(), SwingConstants.LEFT);
            setOpaque(true);
            
            setPreferredSize(new Dimension(nodeWidth, HEIGHT));
            setBorder(createCaptionBorder());
            
            final GuiFragmentModel fragModel = markushTree.getFragmentModel();
            
            final Color background = fragModel.getRgroupHitStatus(node.getRgroupId()).getBackground();
            setBackground(background);
            
            image = fragModel.getCheckerStatus(node.getRgroupId()).getImage();
        }
        
        @Override
        protected void paintComponent(final Graphics g) {
            super.paintComponent(g);
            // Drawing on a copy lets it be disposed without affecting the Graphics passed in.
            final Graphics2D g2 = (Graphics2D) g.create();
            g2.drawImage(image, nodeWidth - 20, 2, null);
            g2.dispose();
        }
        
        private Border createCaptionBorder() {
            final Border emptyBorder = BorderFactory.createEmptyBorder(0, 4, 0, 4);
            final Border lineBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR);
            // The bottom line separating caption from structure is added only when structures are
            // displayed; otherwise the caption keeps just its side padding.
            return markushTree.isDisplayStructures() ? BorderFactory.createCompoundBorder(lineBorder, emptyBorder) 
                    : emptyBorder;
        }

    }

}

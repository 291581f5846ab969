/*
 * Renders each node of a MarkushTree as a framed panel: a 17-pixel caption strip on top, and the
 * node's molecule painted into an inset rectangle below it when the tree displays structures. The
 * caption strip is coloured by the fragment model's hit status for the node's rgroup and carries
 * that rgroup's checker-status icon. getTreeCellRendererComponent must run before painting,
 * because it stores the tree, node, molecule, selection flags and geometry that paintComponent and
 * paintBorder read afterwards. A node that is not selected but shares its rgroup id with a
 * selected node gets a multi-occurrence marker.
 */
package com.beldetia.markush.editor.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.editor.model.GuiFragmentModel;
import com.beldetia.markush.editor.model.MarkushTreeNode;
import com.beldetia.markush.view.AbstractMoleculeListCellRenderer;
import com.beldetia.markush.view.MoleculeDisplayComponent;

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

/*package private*/ class MarkushTreeCellRenderer extends JPanel implements TreeCellRenderer {

    /**
     * Used both for the outer node frame and for the divider line under the caption.
     */
    public static final Color BORDER_COLOR = Color.DARK_GRAY;

    private MarkushTree markushTree;
    private MarkushTreeNode node;
    private Molecule molecule;

    private boolean selected;
    private boolean multiOccurence;
    private int nodeWidth;
    private int nodeHeight;

    /**
     * outerRect is the area below the 17-pixel caption, and innerRect insets it by 5 on every
     * side; for nodeWidth 100 and nodeHeight 120 that gives (0,17,100,103) and (5,22,90,93).
     */
    private Rectangle outerRect;
    private Rectangle innerRect;

    public MarkushTreeCellRenderer() {
        setBorder(createNodeBorder());
        setLayout(new BorderLayout());
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree,
                                                 Object value,
                                                 boolean isSelected,
                                                 boolean expanded,
                                                 boolean leaf,
                                                 int row,
                                                 boolean hasFocus) {
        this.markushTree = (MarkushTree) tree;
        this.node = (MarkushTreeNode) value;
        this.molecule = node.getMolecule();
        this.selected = isSelected;
        // The multi-occurrence check runs only for unselected nodes, so a selected node never
        // carries both flags.
        this.multiOccurence = !selected && isMultiOccurrence();

        this.nodeWidth = markushTree.getNodeDisplayWidth();
        this.nodeHeight = markushTree.getRowHeight();
        // Width comes from the tree's node display width and height from its row height, so every
        // node gets the same preferred size.
        setPreferredSize(new Dimension(nodeWidth, nodeHeight));

        // Each call rebuilds the children, so the caption and hint panel of a previously rendered
        // node do not pile up.
        removeAll();

        // The caption label reads node, nodeWidth and markushTree from this instance, so it must
        // be created after those fields are set above.
        JLabel nodeCaption = new NodeCaptionLabel();
        add(nodeCaption, BorderLayout.NORTH);

        // The offset and height reduction of 17 match the caption label's preferred height.
        this.outerRect = new Rectangle(0, 17, nodeWidth, nodeHeight - 17);
        this.innerRect = new Rectangle(outerRect.x + 5,
                                       outerRect.y + 5,
                                       outerRect.width - 10,
                                       outerRect.height - 10);

        // Only an empty root shows the hint panel; in every other case the centre stays empty and
        // paintComponent draws the molecule.
        if (node.isRoot() && markushTree.isDisplayStructures() && molecule.isEmpty()) {
            // display a blank background with a few text
            add(createEmptyScaffoldPanel(), BorderLayout.CENTER);
        }

        return this;
    }

    /**
     * The outer empty margin (3 top and bottom, 2 left and right) separates neighbouring nodes,
     * and the 1-pixel frame is drawn inside it.
     */
    private static Border createNodeBorder() {
        Border emptyBorder = BorderFactory.createEmptyBorder(3, 2, 3, 2);
        Border nodeBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, BORDER_COLOR);
        return BorderFactory.createCompoundBorder(emptyBorder, nodeBorder);
    }

    @Override
    protected void paintBorder(Graphics g) {
        super.paintBorder(g);

        // The marker is drawn after the border so it lies on top of it, spanning the outer width
        // and the row height minus 2 from y = 1.
        if (selected || multiOccurence) {
            AbstractMoleculeListCellRenderer.drawSelectionMarker(
                    g,
                    0,
                    1,
                    outerRect.width,
                    markushTree.getRowHeight() - 2,
                    selected ? AbstractMoleculeListCellRenderer.SELECTION_MARKER_COLOR
                            : AbstractMoleculeListCellRenderer.MULTI_OCCURRENCE_MARKER_COLOR
            );
        }
    }

    /**
     * Returns true when the last node of any selected path has this node's rgroup id; with no
     * selection the paths array is null and the result is false.
     */
    private boolean isMultiOccurrence() {
        TreeSelectionModel selectionModel = markushTree.getSelectionModel();
        TreePath[] selectionPaths = selectionModel.getSelectionPaths();

        int rgroupId = node.getRgroupId();
        if (selectionPaths != null) {
            for (TreePath selectionPath : selectionPaths) {
                MarkushTreeNode selectedNode = (MarkushTreeNode) selectionPath.getLastPathComponent();
                if (selectedNode.getRgroupId() == rgroupId) {
                    // one of the selections matches the identifier of this node
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The molecule is painted into innerRect with a white background, and nothing is painted
        // when structures are hidden.
        if (markushTree.isDisplayStructures()) {
            MoleculeDisplayComponent.paintMolecule(g, innerRect, molecule, Color.WHITE);
        }
    }

    private JPanel createEmptyScaffoldPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // A node narrower than 100 gets only the blank white panel.
        if (nodeWidth < 100) {
            // not enough room for the hint at all
            return panel;
        }

        JLabel label1 = new JLabel("Double click here");
        label1.setAlignmentX(0.5f);
        label1.setForeground(Color.LIGHT_GRAY);

        JLabel label2 = new JLabel("to set the scaffold");
        label2.setAlignmentX(0.5f);
        label2.setForeground(Color.LIGHT_GRAY);

        // The two glues centre the two labels vertically, with a 4-pixel gap between them.
        panel.add(Box.createVerticalGlue());
        panel.add(label1);
        panel.add(Box.createVerticalStrut(4));
        panel.add(label2);
        panel.add(Box.createVerticalGlue());

        Font font;
        // Widths from 100 to 119 use 10-point text and 120 or more use 11-point, both plain.
        if (nodeWidth < 120) {
            // make text smaller for small nodes
            font = label1.getFont().deriveFont(10f).deriveFont(Font.PLAIN);
        }
        else {
            font = label1.getFont().deriveFont(11f).deriveFont(Font.PLAIN);
        }
        label1.setFont(font);
        label2.setFont(font);

        return panel;
    }

    private class NodeCaptionLabel extends JLabel {

        private final Image image;

        NodeCaptionLabel() {
            super(MarkushTreeCellRenderer.this.node.getNodeCaption(), SwingConstants.LEFT);
            // The label is made opaque so that the hit-status background colour is actually
            // filled.
            setOpaque(true);
            setPreferredSize(new Dimension(nodeWidth, 17));
            setBorder(createCaptionBorder());

            GuiFragmentModel fragModel = markushTree.getFragmentModel();
            Color background = fragModel
                    .getRgroupHitStatus(node.getRgroupId())
                    .getBackground()
            ;
            setBackground(background);

            // The checker-status image is stored here and drawn on top of the text in
            // paintComponent.
            image = fragModel.getCheckerStatus(node.getRgroupId()).getImage();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            Graphics2D g2 = (Graphics2D) g.create();
            // The icon sits 20 pixels left of the node's right edge and 2 pixels down; for
            // nodeWidth 100 it is drawn at x 80.
            g2.drawImage(image, nodeWidth - 20, 2, null);
            g2.dispose();
        }

        private Border createCaptionBorder() {
            Border emptyBorder = BorderFactory.createEmptyBorder(0, 4, 0, 4);
            Border lineBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR);
            // When structures are shown, a bottom line separates the caption from the drawing;
            // otherwise only the side padding is applied.
            return markushTree.isDisplayStructures()
                    ? BorderFactory.createCompoundBorder(lineBorder, emptyBorder)
                    : emptyBorder;
        }

    }

}

/*
 * Renders the nesting chain of the last selected Markush tree path as one horizontal row: the
 * scaffold, then one fused molecule per deeper node, with a labeled arrow between neighbours. The
 * whole row is rebuilt from scratch on every selection change through the listener set up in the
 * constructor. An empty scaffold or an empty selection shows a gray placeholder text instead.
 * Components get default GridBag positions, so they line up left to right in the order they are
 * added.
 */
package com.beldetia.markush.ijc.view;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.ijc.model.FragmentSelectionModel;
import com.beldetia.markush.ijc.model.GuiFragmentModel;
import com.beldetia.markush.ijc.model.MarkushTreeNode;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.util.mol.MoleculeUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

@Deprecated
class NestingViewPanel extends JComponent
{

    private static final String NO_SELECTED_NODES = "Select one or more nodes in the Markush tree.";

    private final GuiFragmentModel fragModel;
    private final FragmentSelectionModel selectionModel;

    NestingViewPanel(GuiFragmentModel fragModel)
    {
        this.fragModel = fragModel;
        this.selectionModel = fragModel.getSelectionModel();

        // The listener is registered before the first updateView call, so every later selection
        // change triggers a full rebuild of the row.
        fragModel.addSelectionListener(this::updateView);

        setLayout(new GridBagLayout());
        updateView();
    }

    private void updateView()
    {
        boolean emptyMarkush = fragModel.getScaffold().isEmpty();
        // Old components are dropped first, so each call shows only the current path.
        removeAll();

        TreePath[] paths = selectionModel.getTreeSelectionModel().getSelectionPaths();
        if (emptyMarkush || paths.length == 0) {
            JLabel label = new JLabel("", JLabel.CENTER);
            if (emptyMarkush) {
                label.setText("Markush structure is empty.");
            } else {
                label.setText(NO_SELECTED_NODES);
            }
            label.setForeground(Color.LIGHT_GRAY);

            label.setOpaque(true);
            label.setBackground(Color.WHITE);
            add(label, getGridBagConstraints());
            revalidate();
            repaint();

            return;
        }

        // Only the last selection path is drawn; the other selected paths are ignored.
        int last = paths.length - 1;
        TreePath path = paths[last];
        // Example: a path of three nodes yields scaffold, arrow, filtered fragments of node 1,
        // arrow, all fragments of node 2, for five components in total.
        for (int i = 0; i < path.getPathCount(); i++)
        {
            MarkushTreeNode node = (MarkushTreeNode) path.getPathComponent(i);

            MoleculeDisplayComponent moleculePanel = new MoleculeDisplayComponent();
            moleculePanel.setPreferredSize(new Dimension(150, 150));

            GridBagConstraints constraints = getGridBagConstraints();
            // The root node stands for the scaffold. Its arrow is labeled with the display name of
            // the next node's R-group.
            if (i == 0) {
                moleculePanel.setMolecule(fragModel.getScaffold().clone());
                add(moleculePanel, constraints);

                // Add arrow, if next component is available.
                if (path.getPathCount() > 1)
                {
                    Integer nextRgroup = ((MarkushTreeNode) path.getPathComponent(i+1)).getRgroupId();
                    ArrowPanel arrowPanel = new ArrowPanel(fragModel.getDisplayName(nextRgroup));
                    arrowPanel.setPreferredSize(new Dimension(150, 100));
                    // The arrows get a smaller horizontal weight than the molecule panels, so
                    // extra width goes mostly to the molecules.
                    constraints.weightx = 0.2;
                    add(arrowPanel, constraints);
                }
            } else if (i != path.getPathCount()-1) {
                Integer nextRgroup = ((MarkushTreeNode) path.getPathComponent(i+1)).getRgroupId();
                Molecule mol = createMoleculeFromRgroup(fragModel, node.getRgroupId(), nextRgroup);

                moleculePanel.setMolecule(mol);
                add(moleculePanel, constraints);

                ArrowPanel arrowPanel = new ArrowPanel(fragModel.getDisplayName(nextRgroup));
                arrowPanel.setPreferredSize(new Dimension(150, 100));
                constraints.weightx = 0.2;
                add(arrowPanel, constraints);
            } else {
                // The last node has no successor, so all fragments of its R-group are shown
                // unfiltered.
                Molecule mol = createMoleculeFromRgroup(fragModel, node.getRgroupId(), null);
                moleculePanel.setMolecule(mol);
                add(moleculePanel, constraints);
            }

            // Each displayed molecule is wrapped in a new MDocument.
            new MDocument(moleculePanel.getMolecule());
        }

        revalidate();
    }

    private GridBagConstraints getGridBagConstraints()
    {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        return constraints;
    }

    /**
     * Builds one molecule from fragments of rgroupId. A null targetId keeps every fragment. A
     * bridge target keeps fragments that reference both ends of the bridge. Any other target keeps
     * fragments that reference it. The kept fragments are then fused and their S-groups
     * contracted.
     */
    private Molecule createMoleculeFromRgroup(FragmentModel fragModel, int rgroupId, Integer targetId)
    {
        List<Molecule> fragments = new ArrayList<>();
        if (targetId == null) {
            fragments = fragModel.getFragments(rgroupId);
        } else {
            if (fragModel.isBridge(targetId)) {
                RgroupBridgeId bridgeId = fragModel.getBridgeId(targetId);
                for (Molecule frag : fragModel.getFragments(rgroupId)) {
                    // Both bridge ends must be present in the same fragment, not just one of them.
                    if (testFragment(frag, bridgeId.getRgroupId1()) && testFragment(frag, bridgeId.getRgroupId2())) {
                        fragments.add(frag);
                    }
                }
            } else {
                for (Molecule frag : fragModel.getFragments(rgroupId)) {
                    if (testFragment(frag, targetId)) {
                        fragments.add(frag);
                    }
                }
            }
        }
        Molecule mol = MoleculeUtils.fuseFragments(fragments);
        mol.contractSgroups();
        return mol;
    }

    /**
     * Linear scan that returns true at the first R-atom whose R-group number equals targetId, and
     * false if there is none.
     */
    private boolean testFragment(Molecule frag, int targetId)
    {
        for (int i = 0; i < frag.getAtomCount(); i++)
        {
            MolAtom atom = frag.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP && atom.getRgroup() == targetId)
                return true;
        }
        return false;
    }

    /**
     * White panel that shows the R-group name centered above a horizontal arrow pointing right.
     */
    private static class ArrowPanel extends JPanel
    {
        ArrowPanel(String text)
        {
            JLabel label = new JLabel(text, JLabel.CENTER);

            setLayout(new BorderLayout());
            // The 14 px bottom padding raises the text above the vertical middle, where paint
            // draws the arrow line.
            label.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));
            add(label, BorderLayout.CENTER);

            setBackground(Color.WHITE);
        }

        /**
         * The y offset uses cosine and the x offset uses sine, matching the (dx, dy) argument
         * order of the atan2 call in drawArrow.
         */
        private int yCor(int len, double dir)
        {
            return (int) (len * Math.cos(dir));
        }

        private int xCor(int len, double dir)
        {
            return (int) (len * Math.sin(dir));
        }

        /**
         * Draws a line from (xCenter, yCenter) to (x, y) and a filled head whose tip is at (x, y).
         * The stroke value only sizes the head.
         */
        private void drawArrow(Graphics2D g2d, int xCenter, int yCenter,
                int x, int y, float stroke)
        {
            // This is the direction from the tip back toward the tail. For the horizontal call in
            // paint, dx is negative and dy is 0, so aDir is -π/2 and the head points extend to the
            // left of the tip.
            double aDir = Math.atan2(xCenter - x, yCenter - y);
            g2d.drawLine(x, y, xCenter, yCenter);
            g2d.setStroke(new BasicStroke(1f));
            Polygon tmpPoly = new Polygon();
            // With stroke 1.5, barbLen = 4 + 3 = 7 and tipLen = 4 + 1 = 5. The inner point
            // therefore sits 2 px closer to the tip than the barbs, which gives a notched head.
            int barbLen = 4 + (int) (stroke * 2f);
            int tipLen = 4 + (int) stroke;

            tmpPoly.addPoint(x, y);
            // The barbs are 0.5 rad on either side of the back direction.
            tmpPoly.addPoint(x + xCor(barbLen, aDir + .5), y + yCor(barbLen, aDir + .5));
            tmpPoly.addPoint(x + xCor(tipLen, aDir), y + yCor(tipLen, aDir));
            tmpPoly.addPoint(x + xCor(barbLen, aDir - .5), y + yCor(barbLen, aDir - .5));
            tmpPoly.addPoint(x, y); // arrow tip
            g2d.drawPolygon(tmpPoly);
            g2d.fillPolygon(tmpPoly);
        }

        @Override
        public void paint(Graphics g)
        {
            super.paint(g);
            Graphics2D g2 = (Graphics2D)g;

            Dimension dim = getSize();
            // The arrow spans the panel width with a 10 px margin on each side, at half height.
            drawArrow(g2,10, dim.height / 2,dim.width - 10, dim.height / 2, 1.5f);
            g2.dispose();
        }
    }
}

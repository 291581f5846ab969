/*
 * Shows the chain of structures that leads from the scaffold to the R-group node selected last in
 * the Markush tree, laid out left to right. On each change or selection event from the model,
 * updateView drops all children and walks the last selected TreePath. The root becomes the
 * scaffold. Each middle node becomes a fused molecule of only those fragments that reference the
 * next node's R-group, and the final node becomes all of its fragments. ArrowPanel instances
 * labelled with the next R-group's display name sit between the molecule views, and an empty
 * scaffold or an empty selection gives a single gray message label instead.
 */
package com.beldetia.markush.editor.view;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.editor.model.FragmentSelectionModel;
import com.beldetia.markush.editor.model.GuiFragmentModel;
import com.beldetia.markush.editor.model.MarkushTreeNode;
import com.beldetia.markush.editor.model.events.FragmentModelChangeEvent;
import com.beldetia.markush.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.editor.model.events.FragmentModelSelectionEvent;
import com.beldetia.markush.hitcoloring.HitColoringUtils;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.markush.view.MoleculeDisplayComponent;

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
import javax.swing.SwingConstants;
import javax.swing.tree.TreePath;

public class NestingViewPanel extends JComponent {
    private static final String NO_SELECTED_NODES = "Select one or more nodes in the Markush tree.";

    private final GuiFragmentModel fragModel;
    private final FragmentSelectionModel selectionModel;

    public NestingViewPanel(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
        this.selectionModel = fragModel.getSelectionModel();

        fragModel.addListener(this::onModelChange);

        setLayout(new GridBagLayout());
        // Builds the first content here, so the panel is filled before any model event arrives.
        updateView();
    }

    private void onModelChange(FragmentModelEvent e) {
        // Other event types are ignored; only content changes and selection changes can alter the
        // displayed chain.
        if (e instanceof FragmentModelChangeEvent || e instanceof FragmentModelSelectionEvent) {
            updateView();
        }
    }

    private void updateView() {
        // The empty-scaffold check takes priority over the selection: with an empty scaffold the
        // EMPTY_MARKUSH label is shown even if tree nodes are selected.
        boolean emptyMarkush = fragModel.getScaffold().isEmpty();
        // Children are rebuilt from scratch on every call, which is why revalidate and repaint
        // follow at the end.
        removeAll();
        TreePath[] paths = selectionModel.getTreeSelectionModel().getSelectionPaths();

        if (!emptyMarkush && paths != null && paths.length != 0) {
            // When several paths are selected, only the last one in the returned array is drawn.
            int last = paths.length-1;
            TreePath path = paths[last];
            // Example: a path root, R1, R2 gives scaffold, arrow labelled R1, the R1 fragments
            // that contain an R2 atom, arrow labelled R2, then all R2 fragments. A path holding
            // only the root gives the scaffold alone, because the i == 0 branch is tested first.
            for (int i=0; i<path.getPathCount(); i++) {
                MarkushTreeNode node = (MarkushTreeNode) path.getPathComponent(i);

                MoleculeDisplayComponent moleculePanel = new MoleculeDisplayComponent();
                moleculePanel.setPreferredSize(new Dimension(150, 150));
                // A fresh constraints object is made per component; its default RELATIVE grid
                // position puts each added child to the right of the previous one, in a single
                // row.
                GridBagConstraints constraints = getGridBagConstraints();

                if (i == 0) {
                    // A clone, not the model's scaffold object, is handed to the view and then to
                    // HitColoringUtils.createDocument below.
                    moleculePanel.setMolecule(fragModel.getScaffold().clone());
                    add(moleculePanel, constraints);
                    if (path.getPathCount() > 1) {
                        Integer nextRgroup = ((MarkushTreeNode) path.getPathComponent(i + 1)).getRgroupId();

                        ArrowPanel arrowPanel = new ArrowPanel(fragModel.getDisplayName(nextRgroup));
                        arrowPanel.setPreferredSize(new Dimension(150, 100));

                        // GridBagLayout copies the constraints on add, so lowering weightx here
                        // affects only the arrow; 0.2 against 1 gives most of the spare width to
                        // the molecule views.
                        constraints.weightx = 0.2;
                        add(arrowPanel, constraints);
                    }
                } else if (i != path.getPathCount() - 1) {
                    Integer nextRgroup = ((MarkushTreeNode) path.getPathComponent(i + 1)).getRgroupId();
                    Molecule mol = createMoleculeFromRgroup(fragModel, node.getRgroupId(), nextRgroup);
                    moleculePanel.setMolecule(mol);
                    add(moleculePanel, constraints);

                    ArrowPanel arrowPanel = new ArrowPanel(fragModel.getDisplayName(nextRgroup));
                    arrowPanel.setPreferredSize(new Dimension(150, 100));

                    constraints.weightx = 0.2;
                    add(arrowPanel, constraints);
                } else {
                    // The last node has no successor, so null asks createMoleculeFromRgroup for
                    // every fragment of its R-group.
                    Molecule mol = createMoleculeFromRgroup(fragModel, node.getRgroupId(), null);
                    moleculePanel.setMolecule(mol);
                    add(moleculePanel, constraints);
                }
                HitColoringUtils.createDocument(moleculePanel.getMolecule());
            }
        } else {
            JLabel label = new JLabel("", SwingConstants.CENTER);
            if (emptyMarkush) {
                label.setText(ScaffoldViewPanel.EMPTY_MARKUSH);
            } else {
                label.setText(NO_SELECTED_NODES);
            }
            label.setForeground(Color.LIGHT_GRAY);
            label.setOpaque(true);
            label.setBackground(Color.WHITE);
            add(label, getGridBagConstraints());
        }
        revalidate();
        repaint();
    }

    private GridBagConstraints getGridBagConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.weighty = 1;
        return constraints;
    }

    /**
     * Chooses which fragments of rgroupId to fuse into one displayed molecule. A null targetId
     * keeps all of them. A bridge target keeps those with R atoms for both R-groups of the bridge,
     * and any other target keeps those with an R atom for targetId. Example: if R1 has fragment A
     * containing an R2 atom and fragment B without one, a target of R2 keeps only A.
     */
    private Molecule createMoleculeFromRgroup(FragmentModel fragModel, int rgroupId, Integer targetId) {
        List<Molecule> fragments = new ArrayList<>();
        if (targetId == null) {
            fragments = fragModel.getFragments(rgroupId);
        } else if (fragModel.isBridge(targetId)) {
            RgroupBridgeId bridgeId = fragModel.getBridgeId(targetId);
            for (Molecule frag : fragModel.getFragments(rgroupId)) {
                // Both ends of the bridge must appear in the same fragment; a fragment that
                // carries only one of them is left out.
                if (testFragment(frag, bridgeId.getRgroupId1())
                    && testFragment(frag, bridgeId.getRgroupId2())) {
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

        Molecule mol = MoleculeUtils.fuseFragments(fragments);
        mol.contractSgroups();
        return mol;
    }

    /**
     * Scans the fragment's atoms in order and returns true at the first R atom whose R-group
     * number equals targetId; a fragment with no atoms, or with no matching atom, returns false.
     */
    private boolean testFragment(Molecule frag, int targetId) {
        for (int i=0; i<frag.getAtomCount(); i++) {
            MolAtom atom = frag.getAtom(i);
            // 134: R-group atom
            if (atom.getAtno() == MolAtom.RGROUP && atom.getRgroup() == targetId) {
                return true;
            }
        }
        return false;
    }

    private static class ArrowPanel extends JPanel {
        ArrowPanel(String text) {
            JLabel label = new JLabel(text, SwingConstants.CENTER);
            setLayout(new BorderLayout());
            // The 14 px bottom inset shifts the centred text up by half that amount, which keeps
            // it clear of the arrow drawn across the vertical middle.
            label.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));
            add(label, BorderLayout.CENTER);
            setBackground(Color.WHITE);
        }

        /**
         * yCor and xCor turn a length and an angle into offsets, with the angle measured from the
         * +y axis (cos gives y, sin gives x); this matches the atan2(dx, dy) argument order in
         * drawArrow.
         */
        private int yCor(int len, double dir) {
            return (int) (len * Math.cos(dir));
        }

        private int xCor(int len, double dir) {
            return (int) (len * Math.sin(dir));
        }

        private void drawArrow(Graphics2D g2d, int xCenter, int yCenter, int x, int y, float stroke) {
            // Direction from the tip (x, y) back toward (xCenter, yCenter), so the barbs trail
            // behind the tip. In paint the tip is the right end, so aDir is -pi/2 and the arrow
            // points right.
            double aDir = Math.atan2(xCenter-x, yCenter-y);
            g2d.drawLine(x, y, xCenter, yCenter);
            // The shaft uses whatever stroke g2d already holds; the head outline is then drawn
            // with a 1 px stroke.
            g2d.setStroke(new BasicStroke(1));

            // make the arrow head solid even if dash pattern has been specified
            Polygon tmpPoly = new Polygon();
            int wingLength = 4 + (int) (stroke * 2);// make the arrow head the same size regardless of the length length
            int tipLength = 4 + (int) stroke; // controls the pointyness of the arrow head
            // With stroke 1.5, as in paint, wingLength = 7 and tipLength = 5. The barbs sit 7 px
            // back at ±0.5 rad and the notch sits 5 px back on the shaft, giving a concave head.
            tmpPoly.addPoint(x,y);
            // Example for a 150 x 100 panel: the tip is at (140, 50), the barbs at (134, 53) and
            // (134, 47), and the notch at (135, 50). Each offset is the int-truncated product of 7
            // or 5 with sin or cos of -pi/2 plus or minus 0.5.
            tmpPoly.addPoint(x+ xCor(wingLength, aDir+.5), y+ yCor(wingLength, aDir+.5));
            tmpPoly.addPoint(x+ xCor(tipLength, aDir), y+ yCor(tipLength, aDir));
            tmpPoly.addPoint(x+ xCor(wingLength, aDir-.5), y+ yCor(wingLength, aDir-.5));
            // Going back to the tip closes the outline explicitly before it is drawn and filled.
            tmpPoly.addPoint(x, y);
            g2d.drawPolygon(tmpPoly);
            g2d.fillPolygon(tmpPoly);
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            Graphics2D g2 = (Graphics2D) g;
            Dimension dim = getSize();

            // The arrow runs at mid-height from 10 px inside the left edge to 10 px inside the
            // right edge, and is recomputed from the current size on every paint.
            drawArrow(g2, 10, dim.height/2, dim.width - 10, dim.height/2, 1.5f);

            g2.dispose();
        }
    }
}

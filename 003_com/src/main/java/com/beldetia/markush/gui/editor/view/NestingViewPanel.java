/*
 * Shows, left to right, the structures along the last selected path of the Markush tree: the
 * scaffold first, then one fused molecule per further node, with arrows labelled by the next
 * R-group's display name between them. A model listener rebuilds every child component on each
 * change or selection event and ignores other events. An intermediate node shows only those of its
 * fragments that hold the R-group atom, or both ends of the bridge, that leads to the next node on
 * the path, while the last node shows all its fragments. When the scaffold is empty or no path is
 * selected, a grey hint label takes the place of the chain.
 */
package com.beldetia.markush.gui.editor.view;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.gui.common.view.MoleculeDisplayComponent;
import com.beldetia.markush.gui.editor.model.FragmentSelectionModel;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.MarkushTreeNode;
import com.beldetia.markush.gui.editor.model.events.FragmentModelChangeEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelSelectionEvent;
import com.beldetia.markush.gui.hitcoloring.HitColoringUtils;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.MoleculeUtils;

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

/**
 * Shows the structures along the last selected path of the Markush tree, from the scaffold down to
 * the selected node.
 */
public class NestingViewPanel extends JComponent {
    private static final String NO_SELECTED_NODES = "Select one or more nodes in the Markush tree.";

    /**
     * Source of the scaffold, fragments, display names and selection paths read on every rebuild.
     */
    private final GuiFragmentModel fragModel;
    private final FragmentSelectionModel selectionModel;

    public NestingViewPanel(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
        this.selectionModel = fragModel.getSelectionModel();
        // Registered before the first build so later model changes keep the view in step.
        fragModel.addListener(this::onModelChange);
        setLayout(new GridBagLayout());
        updateView();
    }

    private void onModelChange(FragmentModelEvent e) {
        if (e instanceof FragmentModelChangeEvent || e instanceof FragmentModelSelectionEvent) {
            updateView();
        }
    }

    /**
     * Rebuilds the whole view from scratch; the scaffold check is evaluated first, so paths.length
     * is read only for a non-empty markush.
     */
    private void updateView() {
        boolean emptyMarkush = fragModel.getScaffold().isEmpty();
        removeAll();
        TreePath[] paths = selectionModel.getTreeSelectionModel().getSelectionPaths();
        if (!emptyMarkush && paths.length !=0) {
            int last = paths.length - 1;

            // Only the path that comes last in the selection array is drawn, even when several
            // nodes are selected.
            TreePath path = paths[last];
            // only the last selection path is shown: one structure per node on the path,
            // with an arrow labelled by the next R-group between consecutive structures
            for (int i = 0; i < path.getPathCount(); i++) {

                // Example: a path root, R1, R2 gives scaffold, arrow "R1", R1 fragments that
                // contain an R2 atom, arrow "R2", then all R2 fragments.
                MarkushTreeNode node = (MarkushTreeNode) path.getPathComponent(i);
                MoleculeDisplayComponent moleculePanel = new MoleculeDisplayComponent();
                moleculePanel.setPreferredSize(new Dimension(150,150));

                // Fresh constraints per node; GridBagLayout keeps a copy on each add, so lowering
                // weightx to 0.2 for the arrow later does not change the molecule panel already
                // added.
                GridBagConstraints constraints = getGridBagConstraints();
                // root to first selected node
                if (i == 0) {
                    // A clone is shown so the display does not hold the model's scaffold object.
                    moleculePanel.setMolecule(fragModel.getScaffold().clone());
                    add(moleculePanel, constraints);
                    // A path holding only the root shows the scaffold alone, with no arrow.
                    if (path.getPathCount() > 1) {
                        Integer nextRgroup = ((MarkushTreeNode) path.getPathComponent(i + 1))
                                .getRgroupId();
                        ArrowPanel arrowPanel = new ArrowPanel(fragModel.getDisplayName(
                                nextRgroup));
                        arrowPanel.setPreferredSize(new Dimension(150, 100));
                        constraints.weightx = 0.2;
                        add(arrowPanel, constraints);
                    }
                } else if (i != path.getPathCount() - 1) {
                    // node to child
                    Molecule mol;
                    // The child's R-group id picks which fragments of this node are relevant and
                    // labels the arrow to it.
                    Integer nextRgroup = ((MarkushTreeNode) path.getPathComponent(i + 1))
                            .getRgroupId();
                    mol = createMoleculeFromRgroup(fragModel, node.getRgroupId(), nextRgroup);
                    moleculePanel.setMolecule(mol);
                    add(moleculePanel, constraints);
                    ArrowPanel arrowPanel = new ArrowPanel(fragModel.getDisplayName(nextRgroup));
                    arrowPanel.setPreferredSize(new Dimension(150 ,100));
                    constraints.weightx = 0.2 ;
                    add(arrowPanel, constraints);
                } else {
                    // last selected node to leaf
                    Molecule mol  = createMoleculeFromRgroup(fragModel, node.getRgroupId(), null);
                    moleculePanel.setMolecule(mol);
                    add(moleculePanel, constraints);
                }
                // Runs for each displayed structure, on the molecule the panel now holds.
                HitColoringUtils.createDocument(moleculePanel.getMolecule());
            }
        } else {
            JLabel label = new JLabel("", SwingConstants.CENTER);
            // An empty scaffold takes precedence over an empty selection when choosing the
            // message.
            if (emptyMarkush) {
                label.setText("Markush structure is empty.");
            } else {
                label.setText(NO_SELECTED_NODES);
            }
            label.setForeground(Color.LIGHT_GRAY);
            label.setOpaque(true);
            label.setBackground(Color.WHITE);
            add(label, getGridBagConstraints());
        }
        // Needed because children were removed and added after the panel was laid out.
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
     * Picks fragments of rgroupId by the target: none means all fragments, a bridge id means
     * fragments containing both bridged R-group atoms, any other id means fragments containing
     * that R-group atom; the result is fused into one molecule with its S-groups contracted.
     */
    private Molecule createMoleculeFromRgroup(FragmentModel fragModel, int rgroupId, Integer targetId) {
        //find fragments containing these targets
        List<Molecule> fragments = new ArrayList<>();
        if (targetId == null) {
            fragments = fragModel.getFragments(rgroupId);
        } else if (fragModel.isBridge(targetId)) {
            RgroupBridgeId bridgeId = fragModel.getBridgeId(targetId);
            for (Molecule frag : fragModel.getFragments(rgroupId)) {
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
        Molecule mol = MoleculeUtils.fuseFragments(fragments);
        mol.contractSgroups();
        return mol;
    }

    /**
     * Linear scan over atoms; true for the first R-group atom numbered targetId, false when the
     * fragment has none.
     */
    private boolean testFragment(Molecule frag, int targetId) {
        for (int i = 0; i < frag.getAtomCount(); i++) {
            MolAtom atom = frag.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP && atom.getRgroup() == targetId) {
                return true;
            }
        }
        return false;
    }

    private static class ArrowPanel extends JPanel {

            /**
             * The 14-pixel bottom padding lifts the centered text above the arrow line, which runs
             * through the vertical middle.
             */
            ArrowPanel(String text) {
                JLabel label = new JLabel(text, SwingConstants.CENTER);
                setLayout(new BorderLayout());
                label.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));
                add(label, BorderLayout.CENTER);
                setBackground(Color.WHITE);
            }

            /**
             * With the angle measured from the y axis, cosine gives the y offset and sine the x
             * offset of a point len pixels away; the int cast truncates toward zero.
             */
            private int yCor(int len, double dir) {
                return (int) (len * Math.cos(dir));
            }

            private int xCor(int len, double dir) {
                return (int) (len * Math.sin(dir));
            }

            private void drawArrow(Graphics2D g2d, int xCenter, int yCenter,
                                   int x, int y, float stroke) {

                // The angle points from the tip (x, y) back toward the tail, so the head's points
                // extend backward from the tip.
                double direction = Math.atan2(xCenter - x, yCenter - y);
                g2d.drawLine(x, y, xCenter, yCenter);
                // The shaft above is drawn with the incoming stroke; the head outline uses a
                // 1-pixel stroke and is then filled.
                g2d.setStroke(new BasicStroke(1));
                Polygon tmpPoly = new Polygon();
                // Example: stroke 1.5 and a left-to-right arrow give direction -pi/2, wing length
                // 7 and tip length 5, so the head points relative to the tip are (-6, 3), (-5, 0)
                // and (-6, -3).
                int wingLength = 4 + (int) (stroke * 2);
                int tipLength = 4 + (int) stroke ;
                tmpPoly.addPoint(x, y);
                tmpPoly.addPoint(x + xCor(wingLength, direction + 0.5), y + yCor(wingLength, direction + 0.5));
                tmpPoly.addPoint(x + xCor(tipLength, direction), y + yCor(tipLength, direction));
                tmpPoly.addPoint(x + xCor(wingLength, direction - 0.5), y + yCor(wingLength, direction - 0.5));
                tmpPoly.addPoint(x, y);
                g2d.drawPolygon(tmpPoly);
                g2d.fillPolygon(tmpPoly);

            }

            @Override
            public void paint(Graphics g) {
                super.paint(g);
                Graphics2D g2 = (Graphics2D) g;
                Dimension dim = getSize();
                // Tail at x 10 and tip at width minus 10, both at half height, so the arrow points
                // right toward the next structure.
                drawArrow(g2, 10, dim.height/2, dim.width - 10, dim.height/2, 1.5f);
                g2.dispose();
            }
        }

}

/*
 * Lays out views of one Markush structure that are all built on a single GuiFragmentModel: the
 * tree beside a vertical split of scaffold panel over R-group list, with the nesting view below.
 * Three nested split panes hold them, and resetDividers sets their proportions once after
 * construction and again on each resize. Zooming, from the public methods or Ctrl with keypad plus
 * or minus, scales the tree's node width and shifts the R-group list's node size by the same
 * whole-pixel amount.
 */
package com.beldetia.markush.ijc.view;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.ijc.model.GuiFragmentModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

@Deprecated
final class CompactMarkushViewerComponent extends JPanel {

    /**
     * Each step multiplies or divides the tree's node width by this; from a width of 100, one step
     * in gives 120 and one step out about 83.33.
     */
    private static final double ZOOM_FACTOR = 1.2;
    private final MarkushTree markushTree;
    private final ScaffoldViewPanel scaffoldViewPanel;
    private final RgroupListView rgroupListView;
    private final NestingViewPanel nestingViewPanel;

    private enum Zoom {
        IN, OUT
    }
    
    /**
     * Scaffold panel on top, R-group list below; hiding the scaffold removes its panel from this
     * pane.
     */
    private final JSplitPane multiLineSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
    private final JSplitPane innerSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
    private final JSplitPane mainSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
    private boolean showScaffold = true;
    
    CompactMarkushViewerComponent(Molecule mol) {
        // All four views are built on this one model instance.
        GuiFragmentModel fragmentModel = new GuiFragmentModel(wrapWithRgMolecule(mol));
        markushTree = new MarkushTree(fragmentModel);
        scaffoldViewPanel = new ScaffoldViewPanel(fragmentModel, true);
        rgroupListView = new RgroupListView(fragmentModel);
        nestingViewPanel = new NestingViewPanel(fragmentModel);

        initSplitters();

        setMinimumSize(new Dimension(250, 250));
        setLayout(new BorderLayout());
        add(mainSplitter, BorderLayout.CENTER);
        initZoom();
        addComponentListener(resetDividersOnResize());
        // Inside the constructor the panel has no size yet, so this call and the one in
        // initSplitters both give 0; the deferred resetDividers and the resize listener set the
        // real proportions once the panel has a size.
        mainSplitter.setDividerLocation((int) (getHeight() * 0.75));
        repaint();
        validate();
        SwingUtilities.invokeLater(this::resetDividers);
    }

    private void initSplitters() {
        JScrollPane treeScrollPane = createTreeScrollPane();
        JScrollPane analysisView = createNestingViewScrollPane();

        multiLineSplitter.setLeftComponent(scaffoldViewPanel);
        multiLineSplitter.setRightComponent(rgroupListView);
        multiLineSplitter.setDividerLocation(250);

        innerSplitter.setLeftComponent(treeScrollPane);
        innerSplitter.setRightComponent(multiLineSplitter);
        
        mainSplitter.setBorder(BorderFactory.createEmptyBorder());
        mainSplitter.setTopComponent(innerSplitter);
        mainSplitter.setDividerLocation((int) (getHeight() * 0.75));
        mainSplitter.setBottomComponent(analysisView);
    }

    private JScrollPane createTreeScrollPane() {
        JScrollPane treeScrollPane = new JScrollPane(markushTree);
        treeScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.GRAY));
        return treeScrollPane;
    }

    private JScrollPane createNestingViewScrollPane() {
        JScrollPane scrollPane = new JScrollPane(nestingViewPanel);
        scrollPane.setBorder(null);
        return scrollPane;
    }

    private void initZoom() {
        InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // VK_ADD and VK_SUBTRACT are the numeric keypad keys; false binds the key press, not its
        // release.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK, false), "zoomIn");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK, false), "zoomOut");

        getActionMap().put("zoomIn", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomChanged(Zoom.IN);
            }
        });
        getActionMap().put("zoomOut", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomChanged(Zoom.OUT);
            }
        });
    }

    private void zoomChanged(Zoom zoom) {
        if (zoom == Zoom.IN) {
            resizeComponents(markushTree.getNodeWidth() * ZOOM_FACTOR);
        } else {
            resizeComponents(markushTree.getNodeWidth() / ZOOM_FACTOR);
        }
    }

    private void resizeComponents(double newSize) {
        double oldSize = markushTree.getNodeWidth();
        // The tree may refuse the width; the R-group list is resized only when it accepts, which
        // keeps the two in step.
        boolean accepted = markushTree.setNodeWidth(newSize);
        if (accepted) {
            // The cast truncates toward zero: zooming out from 100 to 83.33 gives a diff of -16,
            // not -17.
            int diff = (int) (newSize - oldSize);
            rgroupListView.setNodeSize(rgroupListView.getNodeSize() + diff);
        }
    }

    private ComponentAdapter resetDividersOnResize() {
        return new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                resetDividers();
            }
        };
    }
    
    private void resetDividers() {
        innerSplitter.setDividerLocation((int)(getWidth() * 0.5));
        // Tree and right-hand pane split the width in half, and the nesting view gets the bottom
        // quarter of the height.
        mainSplitter.setDividerLocation((int)(getHeight() * (1 - 0.25)));
        // While the scaffold is hidden its divider stays at 0, so it is not reset here.
        if (isScaffoldViewVisible()) {
            multiLineSplitter.setDividerLocation(250);
        }
    }
    
    /**
     * An RgMolecule is used unchanged; any other molecule becomes the root of a new RgMolecule.
     */
    private static RgMolecule wrapWithRgMolecule(Molecule molecule) {
        if (molecule instanceof RgMolecule) {
            return (RgMolecule) molecule;
        } else {
            RgMolecule rgMolecule = new RgMolecule();
            rgMolecule.setRoot(molecule);
            // The document may be null, so it is checked before its atom set count; with more than
            // one atom set, the wrapper's atom set sequences are set to 0.
            if (molecule.getDocument() != null && molecule.getDocument().getAtomSetSize() > 1) {
                rgMolecule.setAtomSetSeqs(0);
            }
            return rgMolecule;
        }
    }
    
    public void zoomIn() {
        zoomChanged(Zoom.IN);
    }
    
    public void zoomOut() {
        zoomChanged(Zoom.OUT);
    }

    public void collapseTree() {
        markushTree.collapseAllNodes();
    }

    public void expandTree() {
        markushTree.expandAllNodes();
    }

    public boolean isStructuresInTreeVisible() {
        return markushTree.isDisplayStructures();
    }

    public void setStructuresInTreeVisible(boolean newValue) {
        markushTree.setDisplayStructures(newValue);
    }

    public boolean isScaffoldViewVisible() {
        return showScaffold;
    }

    public void setScaffoldViewVisible(boolean newValue) {
        if (showScaffold != newValue) {
            if (newValue) {
                multiLineSplitter.setLeftComponent(scaffoldViewPanel);
                multiLineSplitter.setDividerLocation(250);
            } else {
                // The divider moves to 0 before the panel is removed; showing it again puts it
                // back as the top component and restores the 250 pixel divider.
                multiLineSplitter.setDividerLocation(0);
                multiLineSplitter.remove(scaffoldViewPanel);
            }
        }
        showScaffold = newValue;
    }
}

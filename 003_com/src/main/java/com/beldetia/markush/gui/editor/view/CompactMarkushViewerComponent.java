/*
 * Builds a read-only viewer for one molecule: the molecule is wrapped as an RgMolecule and a
 * single GuiFragmentModel is shared by the tree, scaffold, R-group list, preview and nesting
 * views. The views sit in nested split panes, with the tree beside a scaffold-over-R-group-list
 * stack on top and analysis tabs below. Ctrl+Plus and Ctrl+Minus, or zoomIn and zoomOut, scale the
 * tree's node width and shift the R-group list's node size by the same pixel difference. Divider
 * positions are reset to fixed proportions after construction and on every resize.
 */
package com.beldetia.markush.gui.editor.view;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.gui.common.view.ZoomableScrollPane;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.InputEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Swing panel that owns every sub-view and keeps their node sizes and split positions in step.
 */
public final class CompactMarkushViewerComponent extends JPanel {

    private static final boolean ALLOW_EDIT = false;

    /**
     * Each zoom step multiplies or divides the tree node width by this factor.
     */
    private static final double ZOOM_FACTOR = 1.2;

    /**
     * The one model passed to all five sub-views, so they all show the same fragment data.
     */
    private final GuiFragmentModel fragmentModel;

    private final MarkushTree markushTree;

    private final ScaffoldViewPanel scaffoldViewPanel;

    private final RgroupListView rgroupListView;

    private final PreviewPanel previewPanel;

    private final NestingViewPanel nestingViewPanel;

    /**
     * Vertical split with the scaffold on top and the R-group list below; the scaffold can be
     * removed by setScaffoldViewVisible.
     */
    private final JSplitPane multiLineSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);

    private final JSplitPane innerSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);

    private final JSplitPane mainSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);

    /**
     * Kept in step with whether scaffoldViewPanel is attached to multiLineSplitter; resetDividers
     * reads it.
     */
    private boolean showScaffold = true;

    /**
     * The model must exist before the views, and the views before initSplitters places them.
     */
    public CompactMarkushViewerComponent(final Molecule mol) {
        fragmentModel = new GuiFragmentModel(wrapWithRgMolecule(mol), false);
        markushTree = new MarkushTree(fragmentModel);
        scaffoldViewPanel = new ScaffoldViewPanel(fragmentModel, true);
        rgroupListView = new RgroupListView(fragmentModel);
        previewPanel = new PreviewPanel(fragmentModel);
        nestingViewPanel = new NestingViewPanel(fragmentModel);

        initSplitters();

        setMinimumSize(new Dimension(250, 250));
        setLayout(new BorderLayout());
        add(mainSplitter, BorderLayout.CENTER);
        initZoom();
        addComponentListener(resetDividersOnResize());

        // The panel has no size yet during construction, so resetDividers is also queued to run
        // later and apply the real proportions.
        mainSplitter.setDividerLocation((int) (getHeight() * 0.75));
        repaint();
        validate();
        SwingUtilities.invokeLater(this::resetDividers);
    }

    private void initSplitters() {
        final JScrollPane treeScrollPane = createTreeScrollPane();
        final JTabbedPane analysisView = createAnalysisView();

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
        final JScrollPane treeScrollPane = new JScrollPane(markushTree);
        treeScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.GRAY));
        return treeScrollPane;
    }

    private JTabbedPane createAnalysisView() {
        final JScrollPane nestingViewscrollPane = new JScrollPane(nestingViewPanel);
        nestingViewscrollPane.setBorder(null);

        final JTabbedPane analysisView = new JTabbedPane();
        analysisView.addTab("Preview", previewPanel);
        analysisView.addTab("Nesting view", nestingViewscrollPane);

        return analysisView;
    }

    private void initZoom() {
        final InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK, false), "zoomIn");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK, false), "zoomOut");

        getActionMap().put("zoomIn", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                zoomChanged(ZoomableScrollPane.Zoom.IN);
            }
        });

        getActionMap().put("zoomOut", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                zoomChanged(ZoomableScrollPane.Zoom.OUT);
            }
        });
    }

    /**
     * Any value other than IN is treated as zoom out.
     */
    private void zoomChanged(ZoomableScrollPane.Zoom zoom) {
        if (zoom == ZoomableScrollPane.Zoom.IN) {
            resizeComponents(markushTree.getNodeWidth() * ZOOM_FACTOR);
        } else {
            resizeComponents(markushTree.getNodeWidth() / ZOOM_FACTOR);
        }
    }

    /**
     * The list size moves by the tree's pixel change, truncated toward zero: width 100 zoomed in
     * becomes 120, diff 20; width 100 zoomed out becomes 83.33, diff -16. If the tree rejects the
     * new width, the list is left unchanged.
     */
    private void resizeComponents(final double newSize) {
        final double oldSize = markushTree.getNodeWidth();
        boolean accepted = markushTree.setNodeWidth(newSize);

        if (accepted) {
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

    /**
     * Splits the width evenly between tree and right side and gives the top area 75% of the
     * height, so 800x600 gives dividers at 400 and 450.
     */
    private void resetDividers() {
        innerSplitter.setDividerLocation((int) (getWidth() * 0.5));
        mainSplitter.setDividerLocation((int) (getHeight() * 0.75));

        // While the scaffold is hidden its divider stays at 0, so a resize does not reopen the
        // empty space.
        if (isScaffoldViewVisible()) {
            multiLineSplitter.setDividerLocation(250);
        }
    }

    /**
     * An RgMolecule is returned as-is; any other molecule becomes the root of a new RgMolecule.
     */
    private static RgMolecule wrapWithRgMolecule(final Molecule molecule) {
        if (molecule instanceof RgMolecule) {
            return (RgMolecule) molecule;
        }

        RgMolecule rgMolecule = new RgMolecule();
        rgMolecule.setRoot(molecule);

        if (molecule.getDocument() != null && molecule.getDocument().getAtomSetSize() > 1) {
            rgMolecule.setAtomSetSeqs(0);
        }

        return rgMolecule;
    }

    public void zoomIn() {
        zoomChanged(ZoomableScrollPane.Zoom.IN);
    }

    public void zoomOut() {
        zoomChanged(ZoomableScrollPane.Zoom.OUT);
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

    public void setStructuresInTreeVisible(final boolean newValue) {
        markushTree.setDisplayStructures(newValue);
    }

    public boolean isScaffoldViewVisible() {
        return showScaffold;
    }

    /**
     * Hiding moves the divider to 0 before removing the panel; showing re-adds it as the top
     * component at 250 px. Calls with the current value only store the flag.
     */
    public void setScaffoldViewVisible(final boolean newValue) {
        if (showScaffold != newValue) {
            if (newValue) {
                multiLineSplitter.setLeftComponent(scaffoldViewPanel);
                multiLineSplitter.setDividerLocation(250);
            } else {
                multiLineSplitter.setDividerLocation(0);
                multiLineSplitter.remove(scaffoldViewPanel);
            }
        }

        showScaffold = newValue;
    }

}

/*
 * Puts a CompactMarkushViewerComponent under a fixed toolbar whose buttons forward to the
 * component's zoom, tree expand and collapse, and display toggles. The two toggle buttons take
 * their first selection from the component, and each click flips the component's current value, so
 * button selection and component state match only while changes go through the buttons.
 * setStructuresInTreeVisible keeps to that rule by clicking the button instead of setting the
 * component directly.
 */
package com.beldetia.markush.ijc.view;

import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Provides a compact view of a Markush structure and allows viewing the structure in interactive mode.
 */
public final class CompactMarkushViewer extends JPanel {

    private final CompactMarkushViewerComponent markushViewer;
    private final JToolBar toolBar;
    /**
     * Not final because crateToolBarButtons creates it; it is set once the constructor returns,
     * which setStructuresInTreeVisible relies on.
     */
    private JToggleButton molsInTreeButton;

    public CompactMarkushViewer(Molecule mol) {
        setLayout(new BorderLayout());
        markushViewer = new CompactMarkushViewerComponent(mol);
        add(markushViewer, BorderLayout.CENTER);
        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        add(toolBar, BorderLayout.NORTH);
        crateToolBarButtons();
    }

    public boolean isStructuresInTreeVisible() {
        return markushViewer.isStructuresInTreeVisible();
    }

    public void setStructuresInTreeVisible(boolean newValue) {
        // Acts only on a change: doClick toggles the button's selection and fires its listener,
        // which flips the component's flag, so both end up at newValue.
        if (isStructuresInTreeVisible() != newValue) {
            molsInTreeButton.doClick();
        }
    }

    private void crateToolBarButtons() {
        JButton zoomInButton = new JButton(Icons.getIcon("view/zoom_in24.png"));
        JButton zoomOutButton = new JButton(Icons.getIcon("view/zoom_out24.png"));
        JButton expandTreeButton = new JButton(Icons.getIcon("common/expandall24.png"));
        JButton collapseTreeButton = new JButton(Icons.getIcon("common/collapseall24.png"));
        // The initial selection is read from markushViewer, so the component must exist before
        // this method runs.
        JToggleButton alwaysShowScaffoldButton = new JToggleButton(Icons.getIcon("markush/markush_show_scaffold24.png"), markushViewer.isScaffoldViewVisible());
        molsInTreeButton = new JToggleButton(Icons.getIcon("markush/markush_tree_node24.png"), markushViewer.isStructuresInTreeVisible());

        zoomInButton.addActionListener(e -> markushViewer.zoomIn());
        zoomOutButton.addActionListener(e -> markushViewer.zoomOut());
        expandTreeButton.addActionListener(e -> markushViewer.expandTree());
        collapseTreeButton.addActionListener(e -> markushViewer.collapseTree());
        molsInTreeButton.addActionListener(e -> markushViewer.setStructuresInTreeVisible(!markushViewer.isStructuresInTreeVisible()));
        alwaysShowScaffoldButton.addActionListener(e -> markushViewer.setScaffoldViewVisible(!markushViewer.isScaffoldViewVisible()));

        zoomInButton.setToolTipText("Zoom in (Ctrl++)");
        zoomOutButton.setToolTipText("Zoom out (Ctrl+-)");
        expandTreeButton.setToolTipText("Expand Markush tree");
        collapseTreeButton.setToolTipText("Collapse Markush tree");
        molsInTreeButton.setToolTipText("Toggle displaying structures in the tree");
        alwaysShowScaffoldButton.setToolTipText("Toggle displaying scaffold");

        initButton(zoomInButton);
        initButton(zoomOutButton);
        initButton(expandTreeButton);
        initButton(collapseTreeButton);
        initButton(molsInTreeButton);
        initButton(alwaysShowScaffoldButton);

        toolBar.add(zoomInButton);
        toolBar.add(zoomOutButton);
        toolBar.add(new JToolBar.Separator());
        toolBar.add(expandTreeButton);
        toolBar.add(collapseTreeButton);
        toolBar.add(new JToolBar.Separator());
        toolBar.add(molsInTreeButton);
        toolBar.add(alwaysShowScaffoldButton);
    }

    /**
     * Fixing minimum, maximum and preferred size at 32 by 32 stops the toolbar layout from
     * stretching or shrinking the button.
     */
    private static void initButton(JComponent comp) {
        comp.setMinimumSize(new Dimension(32, 32));
        comp.setMaximumSize(comp.getMinimumSize());
        comp.setPreferredSize(comp.getMinimumSize());
        comp.setSize(comp.getMinimumSize());
        // Keeps keyboard focus off the toolbar, so the Ctrl zoom keys bound in
        // CompactMarkushViewerComponent, which fire only while focus is inside it, still work
        // after a click.
        comp.setFocusable(false);
    }

}

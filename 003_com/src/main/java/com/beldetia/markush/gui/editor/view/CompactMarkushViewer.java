/*
 * Wraps a CompactMarkushViewerComponent in a panel with a fixed toolbar of zoom, expand and
 * collapse buttons and two toggle buttons. The toggles start from the viewer's state, and each
 * click flips the viewer's current value rather than reading the button's selected state. Button
 * and viewer therefore agree only while changes go through the button, which is why the public
 * setter clicks the button instead of calling the viewer.
 */
package com.beldetia.markush.gui.editor.view;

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
 * Compact Markush viewer with a {@link JToolBar} on top.
 * <p>
 * The implementation uses {@link CompactMarkushViewerComponent}.
 */
public final class CompactMarkushViewer extends JPanel {

    private final CompactMarkushViewerComponent markushViewer;

    private final JToolBar toolBar;

    private JButton zoomInButton;

    private JButton zoomOutButton;

    private JButton collapseTreeButton;

    private JButton expandTreeButton;

    private JToggleButton alwaysShowScaffoldButton;

    /**
     * Kept as a field so that setStructuresInTreeVisible can click it.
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

    /**
     * Clicks only when the value differs. For example, if the viewer shows structures and false is
     * passed, one click deselects the button and its listener turns the structures off. An
     * unconditional click would flip both the viewer and the button even when the value already
     * matched.
     */
    public void setStructuresInTreeVisible(boolean newValue) {
        if (isStructuresInTreeVisible() != newValue) {
            molsInTreeButton.doClick();
        }
    }

    /**
     * Must run after markushViewer is created, because the toggle buttons read its current state
     * for their initial selection.
     */
    private void crateToolBarButtons() {
        zoomInButton = new JButton(Icons.getIcon("view/zoom_in24.png"));
        zoomOutButton = new JButton(Icons.getIcon("view/zoom_out24.png"));
        expandTreeButton = new JButton(Icons.getIcon("common/expandall24.png"));
        collapseTreeButton = new JButton(Icons.getIcon("common/collapseall24.png"));
        alwaysShowScaffoldButton = new JToggleButton(Icons.getIcon("markush/markush_show_scaffold24.png"), markushViewer.isScaffoldViewVisible());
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
     * Setting the minimum, maximum and preferred size to the same 32 by 32 keeps the toolbar from
     * stretching or shrinking the buttons. Non-focusable buttons do not take keyboard focus when
     * clicked.
     */
    private static void initButton(JComponent comp) {
        comp.setMinimumSize(new Dimension(32, 32));
        comp.setMaximumSize(comp.getMinimumSize());
        comp.setPreferredSize(comp.getMinimumSize());
        comp.setSize(comp.getMinimumSize());
        comp.setFocusable(false);
    }
}

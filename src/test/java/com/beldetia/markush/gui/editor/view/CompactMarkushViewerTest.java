/*
 * Builds a CompactMarkushViewer over the test Markush, shows it in a frame, and on the event
 * dispatch thread finds its parts by type: the read-only tree, the scaffold panel, the R-group
 * list view and the tabbed pane. It then clicks toolbar buttons found by their tooltips and checks
 * zoom, expand and collapse, structures in the tree and scaffold visibility. The frame is disposed
 * in a finally block, so a failed assertion still closes it.
 */
package com.beldetia.markush.gui.editor.view;

import static com.beldetia.markush.gui.SwingTestSupport.button;
import static com.beldetia.markush.gui.SwingTestSupport.find;
import static com.beldetia.markush.gui.SwingTestSupport.markush;
import static com.beldetia.markush.gui.SwingTestSupport.onEdt;
import static com.beldetia.markush.gui.SwingTestSupport.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldetia.markush.gui.editor.model.MarkushTreeNode;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;

/** The compact viewer shows a Markush read-only and its toolbar drives the views. */
class CompactMarkushViewerTest {

    private static AbstractButton tool(CompactMarkushViewer viewer, String tip) {
        // Returns the first button in the first toolbar whose tooltip equals tip exactly, and
        // throws when there is none.
        return find(find(viewer, JToolBar.class).get(0), AbstractButton.class).stream()
                .filter(b -> tip.equals(b.getToolTipText())).findFirst().orElseThrow();
    }

    @Test
    void showsTreeScaffoldListsAndTabsAndToolbarWorks() throws Exception {
        CompactMarkushViewer viewer = onEdt(() -> new CompactMarkushViewer(markush()));
        JFrame frame = show(viewer);
        try {
            onEdt(() -> {
                MarkushTree tree = find(viewer, MarkushTree.class).get(0);
                assertFalse(tree.getFragmentModel().isEditable());
                MarkushTreeNode root = (MarkushTreeNode) tree.getModel().getRoot();
                // The root node carries R-group id -1, and its direct children are R1 and R2.
                assertEquals(-1, root.getRgroupId());
                assertEquals(List.of(1, 2), childIds(root));
                // R1 has three fragments in the current claim.
                assertEquals(3, tree.getFragmentModel().getCurrentClaim().getFragments(1).size());
                assertEquals(8, tree.getFragmentModel().getScaffold().getAtomCount());

                ScaffoldViewPanel scaffold = find(viewer, ScaffoldViewPanel.class).get(0);
                assertTrue(scaffold.isShowing());
                assertEquals(1, find(viewer, RgroupListView.class).size());
                JTabbedPane tabs = find(viewer, JTabbedPane.class).get(0);
                assertEquals("Preview", tabs.getTitleAt(0));
                assertEquals("Nesting view", tabs.getTitleAt(1));
                assertTrue(tabs.getComponentAt(0) instanceof PreviewPanel);

                // zoom in and out change the node width of the tree and the lists
                RgroupListView lists = find(viewer, RgroupListView.class).get(0);
                tool(viewer, "Zoom in (Ctrl++)").doClick();
                // Zooming in multiplies the tree's node width by 1.2, from 122 to 146.4, and the
                // lists report a node size of 124.
                assertEquals(122 * 1.2, tree.getNodeWidth(), 1e-9);
                assertEquals(124, lists.getNodeSize());
                tool(viewer, "Zoom out (Ctrl+-)").doClick();
                // Zooming out brings the width back to 122 within rounding.
                assertEquals(122, tree.getNodeWidth(), 1e-9);

                // expand all, collapse all
                tool(viewer, "Collapse Markush tree").doClick();
                assertEquals(3, tree.getRowCount());
                tool(viewer, "Expand Markush tree").doClick();
                // Expanding shows one row more than the three rows of the collapsed tree.
                assertEquals(4, tree.getRowCount());

                // structures in the tree off and on, through the button and the viewer's setter
                assertTrue(viewer.isStructuresInTreeVisible());
                tool(viewer, "Toggle displaying structures in the tree").doClick();
                assertFalse(tree.isDisplayStructures());
                // Without structures the rows are 25 pixels high; with them they are 122, the same
                // as the node width.
                assertEquals(25, tree.getRowHeight());
                viewer.setStructuresInTreeVisible(true);
                // The setter also updates the toggle button's selected state, not only the tree.
                assertTrue(tool(viewer, "Toggle displaying structures in the tree").isSelected());
                assertEquals(122, tree.getRowHeight());

                // hide and show the scaffold
                tool(viewer, "Toggle displaying scaffold").doClick();
                assertFalse(scaffold.isShowing());
                tool(viewer, "Toggle displaying scaffold").doClick();
                assertTrue(scaffold.isShowing());
            });
        } finally {
            onEdt(frame::dispose);
        }
    }

    /**
     * R-group ids of the node's direct children, in tree order.
     */
    private static List<Integer> childIds(MarkushTreeNode node) {
        return java.util.Collections.list(node.children()).stream()
                .map(n -> ((MarkushTreeNode) n).getRgroupId()).collect(Collectors.toList());
    }
}

/*
 * Shows a CompactMarkushViewer over the shared test Markush in a frame and drives its tree on the
 * EDT. The fragment model behind the tree rejects edits, and the structures toggle follows
 * setStructuresInTreeVisible in both directions. The tree's TransferHandler exports the selected
 * node as an mrv string: the R1 node exports its three members as one molecule and the root
 * exports the scaffold. No import is accepted. The frame is disposed in finally even when an
 * assertion fails.
 */
package com.beldetia.markush.ijc.view;

import static com.beldetia.markush.gui.SwingTestSupport.find;
import static com.beldetia.markush.gui.SwingTestSupport.markush;
import static com.beldetia.markush.gui.SwingTestSupport.onEdt;
import static com.beldetia.markush.gui.SwingTestSupport.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.beldetia.markush.BehindLicenceCheck;
import com.beldetia.markush.ijc.model.GuiFragmentModel;
import com.beldetia.markush.ijc.model.MarkushTreeNode;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/** The viewer a host embeds shows a Markush read-only and lets a fragment be dragged out as text. */
class CompactMarkushViewerTest {

    @Test
    void showsReadOnlyAndExportsSelectedFragmentsAsText() throws Exception {
        // The viewer is created on the EDT; show places it in the frame that the finally block
        // disposes.
        CompactMarkushViewer viewer = onEdt(() -> new CompactMarkushViewer(markush()));
        JFrame frame = show(viewer);
        try {
            onEdt(() -> {
                // The tree is the first MarkushTree inside the viewer. Its fragModel is read by
                // field name through BehindLicenceCheck.get.
                MarkushTree tree = find(viewer, MarkushTree.class).get(0);
                // the model the viewer's tree shows refuses every change
                GuiFragmentModel model = (GuiFragmentModel) BehindLicenceCheck.get(tree, "fragModel");
                assertThrows(UnsupportedOperationException.class, () -> model.setScaffold(new Molecule(), true));
                assertThrows(UnsupportedOperationException.class, () -> model.removeRgroup(1));

                viewer.setStructuresInTreeVisible(false);
                assertFalse(tree.isDisplayStructures());
                AbstractButton toggle = find(viewer, AbstractButton.class).stream()
                        .filter(b -> "Toggle displaying structures in the tree".equals(b.getToolTipText()))
                        .findFirst().orElseThrow();
                // The toolbar toggle is found by tooltip, and its selected state must follow the
                // programmatic setting both ways.
                assertFalse(toggle.isSelected());
                viewer.setStructuresInTreeVisible(true);
                assertTrue(tree.isDisplayStructures());
                assertTrue(toggle.isSelected());

                // select R1 and drag it out: the three members as one text molecule
                MarkushTreeNode root = (MarkushTreeNode) tree.getModel().getRoot();
                // R1 is taken as the root's first child, and the R-group id check confirms that
                // before the export.
                MarkushTreeNode r1 = (MarkushTreeNode) root.getChildAt(0);
                assertEquals(1, r1.getRgroupId());
                tree.setSelectionPath(new TreePath(r1.getPath()));
                TransferHandler handler = tree.getTransferHandler();
                assertEquals(TransferHandler.COPY, handler.getSourceActions(tree));
                // A private named Clipboard receives the export, so the system clipboard is not
                // touched.
                Clipboard clipboard = new Clipboard("drag");
                handler.exportToClipboard(tree, clipboard, TransferHandler.COPY);
                Transferable exported = clipboard.getContents(null);
                assertTrue(exported.isDataFlavorSupported(DataFlavor.stringFlavor));
                // The text is parsed as mrv. The resulting molecule must hold three fragments, one
                // for each R1 member.
                Molecule dragged = MolImporter.importMol((String) exported.getTransferData(DataFlavor.stringFlavor), "mrv");
                assertEquals(3, dragged.getFragCount(0));
                assertEquals(1, dragged.getAtomCount(17));
                assertEquals(1, dragged.getAtomCount(35));

                // the scaffold drags as itself; nothing is ever dropped in
                tree.setSelectionPath(new TreePath(root.getPath()));
                // The clipboard is emptied first, so the scaffold read below comes from this
                // export and not from the R1 export.
                clipboard.setContents(new StringSelection(""), null);
                handler.exportToClipboard(tree, clipboard, TransferHandler.COPY);
                Molecule scaffold = MolImporter.importMol(
                        (String) clipboard.getContents(null).getTransferData(DataFlavor.stringFlavor), "mrv");
                assertEquals(8, scaffold.getAtomCount());
                assertFalse(handler.canImport(tree, new DataFlavor[] {DataFlavor.stringFlavor}));
                assertFalse(handler.importData(tree, new StringSelection("CCO")));
            });
        } finally {
            onEdt(frame::dispose);
        }
    }
}

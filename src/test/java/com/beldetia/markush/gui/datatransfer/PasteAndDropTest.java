/*
 * Runs the Markush tree's paste and drop handling on a live Swing tree over an editable model.
 * open builds the model, tree and frame that both tests share. select chooses the tree node of one
 * R-group, so pasted fragments land there. paste puts text on the system clipboard and imports it
 * through TransferHandlerUtil after asserting that the import is possible. Each dialog an import
 * opens is answered by a whenWindowShows handler registered before the action that opens it. The
 * second test edits the scaffold in the structure editor and answers the R-number conflict prompt.
 */
package com.beldetia.markush.gui.datatransfer;

import static com.beldetia.markush.gui.SwingTestSupport.button;
import static com.beldetia.markush.gui.SwingTestSupport.closeAll;
import static com.beldetia.markush.gui.SwingTestSupport.editableModel;
import static com.beldetia.markush.gui.SwingTestSupport.find;
import static com.beldetia.markush.gui.SwingTestSupport.flush;
import static com.beldetia.markush.gui.SwingTestSupport.markush;
import static com.beldetia.markush.gui.SwingTestSupport.mol;
import static com.beldetia.markush.gui.SwingTestSupport.onEdt;
import static com.beldetia.markush.gui.SwingTestSupport.show;
import static com.beldetia.markush.gui.SwingTestSupport.titled;
import static com.beldetia.markush.gui.SwingTestSupport.whenWindowShows;
import static com.beldetia.markush.gui.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.MolAtom;

import com.beldetia.markush.gui.common.view.StructureEditorDialog;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.MarkushTreeNode;
import com.beldetia.markush.util.MoleculeUtils;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pasting and dropping text, files and Markush structures, and the R-number conflict choice. */
class PasteAndDropTest {

    /**
     * Set by open and used by select, paste and the assertions, so open must run first in each
     * test.
     */
    private GuiFragmentModel model;
    private JTree tree;
    /**
     * Disposed through closeAll after each test.
     */
    private JFrame frame;

    private void open() throws Exception {
        model = editableModel(markush());
        // The tree is built on the event dispatch thread, like every other Swing call in these
        // tests.
        tree = onEdt(() -> new com.beldetia.markush.gui.editor.view.MarkushTree(model));
        frame = show(new JScrollPane(tree));
    }

    @AfterEach
    void close() throws Exception {
        closeAll(frame);
    }

    /**
     * Walks every node in preorder and selects the one whose R-group id matches. When several
     * match, the last one wins because setSelectionPath replaces the selection. When none match,
     * the selection is left as it was.
     */
    private void select(int rgroupId) throws Exception {
        onEdt(() -> {
            MarkushTreeNode root = (MarkushTreeNode) tree.getModel().getRoot();
            for (Object node : java.util.Collections.list(root.preorderEnumeration())) {
                if (((MarkushTreeNode) node).getRgroupId() == rgroupId) {
                    tree.setSelectionPath(new TreePath(((MarkushTreeNode) node).getPath()));
                }
            }
        });
    }

    private void paste(String text) throws Exception {
        onEdt(() -> {
            // No clipboard owner is passed, so nothing is told when the contents are later
            // replaced.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            // Checked before importing, so a refused flavor fails here instead of leaving the
            // model unchanged without notice.
            assertTrue(TransferHandlerUtil.canImportFromClipboard(tree));
            TransferHandlerUtil.importFromClipboard(tree);
        });
    }

    /**
     * A minimal Transferable that offers only javaFileListFlavor. getTransferData returns the list
     * whatever flavor is asked, which is enough because no other flavor is advertised.
     */
    private static Transferable files(List<File> files) {
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return files;
            }
        };
    }

    @Test
    void pasteTextFilesAndMarkush(@TempDir File dir) throws Exception {
        open();
        // Selecting R2 makes it the target of the pastes and of the file import below.
        select(2);
        paste("*O |$_AP1;$|");
        assertEquals(2, model.getFragmentCount(2));

        // unreadable text: a warning, nothing changes
        whenWindowShows(titled("Import Error"), w -> button(w, "OK").doClick());
        paste("not a structure at all");
        assertEquals(2, model.getFragmentCount(2));

        // a file of two fragments dropped on a non-empty R-group: the user picks "Replace"
        File file = new File(dir, "fragments.smi");
        // Two SMILES lines, each a single-atom fragment with one attachment point.
        Files.writeString(file.toPath(), "*S |$_AP1;$|\n*F |$_AP1;$|\n");
        whenWindowShows(titled("Confirmation"), w -> button(w, "Replace").doClick());
        // importData is called directly with the file-list Transferable, so no real drag gesture
        // is needed.
        assertTrue(onEdt(() -> tree.getTransferHandler().importData(tree, files(List.of(file)))));
        assertEquals(2, model.getFragmentCount(2));
        // After "Replace", R2 holds exactly the file's two fragments, and the first of them
        // carries one sulfur atom (atomic number 16).
        assertEquals(1, model.getFragment(2, 0).getAtomCount(16));

        // a Markush on the clipboard replaces the whole model once confirmed
        whenWindowShows(titled("Replace Markush"), w -> button(w, "Replace").doClick());
        // The Markush goes to the clipboard as MRV text, so the paste is recognised as a whole
        // Markush and not as a fragment.
        paste(MolExporter.exportToFormat(markushWithR7(), "mrv"));
        // The old R-groups are gone and only R7 from the pasted structure remains.
        assertEquals(List.of(7), List.copyOf(model.getSortedRgroupIds()));
    }

    /**
     * Builds a scaffold carrying one R7 atom and a single R7 fragment, and returns them combined
     * as an RgMolecule.
     */
    private static beldetia.struc.RgMolecule markushWithR7() throws Exception {
        com.beldetia.markush.model.BasicFragmentModel m = new com.beldetia.markush.model.BasicFragmentModel();
        m.setScaffold(mol("*c1ccncc1 |$_R7;;;;;;$|"));
        m.addFragment(7, mol("*C |$_AP1;$|"));
        return m.getMarkush();
    }

    @Test
    void newScaffoldRatomOfAnUsedNumberIsInsertedAsANewRgroup() throws Exception {
        open();
        onEdt(() -> StructureEditorDialog.editScaffold(model));
        Window editor = window("Edit Scaffold");
        // "Insert New R3" gives the scaffold a fresh R3 and moves the existing R3 definition
        // elsewhere, as the assertions below check.
        whenWindowShows(titled("Existing R-group"), w -> button(w, "Insert New R3").doClick());
        onEdt(() -> {
            // The new scaffold has four R-atoms, numbered R1 to R4 in its SMILES labels.
            find(editor, MSketchPane.class).get(0).setMol(mol("*c1cc(*)c(*)cc1* |$_R1;;;;_R2;;_R3;;;_R4$|"));
            button(editor, "OK").doClick();
        });
        // Polls up to 100 event-queue flushes until the editor window closes.
        for (int i = 0; i < 100 && editor.isShowing(); i++) {
            flush();
        }
        // the old R3 (hydroxy, nested in R1) moved to a number that none of the scaffold's R-atoms has (its R4
        // is new too); the scaffold's new R3 is empty
        List<Integer> scaffoldRgroups = MoleculeUtils.collectRatoms(model.getScaffold()).stream()
                .map(MolAtom::getRgroup).sorted().collect(Collectors.toList());
        assertEquals(List.of(1, 2, 3), scaffoldRgroups.subList(0, 3));
        // The scaffold's new R3 has no definition, so the model does not contain R-group 3.
        assertFalse(model.containsRgroup(3));
        // Fragment index 2 of R1 holds the nested R-atom that used to point to R3, and its number
        // is read here.
        int moved = MoleculeUtils.collectRatoms(model.getFragment(1, 2)).get(0).getRgroup();
        assertTrue(moved > 3 && !scaffoldRgroups.contains(moved));
        // The moved R-group's first fragment is the hydroxy fragment, with one oxygen (atomic
        // number 8).
        assertEquals(1, model.getFragment(moved, 0).getAtomCount(8));
    }
}

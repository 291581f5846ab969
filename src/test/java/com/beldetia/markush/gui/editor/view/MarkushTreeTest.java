package com.beldetia.markush.gui.editor.view;

import static com.beldetia.markush.gui.SwingTestSupport.button;
import static com.beldetia.markush.gui.SwingTestSupport.closeAll;
import static com.beldetia.markush.gui.SwingTestSupport.editableModel;
import static com.beldetia.markush.gui.SwingTestSupport.find;
import static com.beldetia.markush.gui.SwingTestSupport.flush;
import static com.beldetia.markush.gui.SwingTestSupport.markush;
import static com.beldetia.markush.gui.SwingTestSupport.mol;
import static com.beldetia.markush.gui.SwingTestSupport.onEdt;
import static com.beldetia.markush.gui.SwingTestSupport.popup;
import static com.beldetia.markush.gui.SwingTestSupport.show;
import static com.beldetia.markush.gui.SwingTestSupport.titled;
import static com.beldetia.markush.gui.SwingTestSupport.whenWindowShows;
import static com.beldetia.markush.gui.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.MarkushTreeNode;
import com.beldetia.markush.gui.util.UserSettingsUtils;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.util.ClaimUtils;
import com.beldetia.markush.util.MoleculeUtils;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Editing a Markush through the tree's keys and popup menus. */
class MarkushTreeTest {

    private GuiFragmentModel model;
    private MarkushTree tree;
    private JFrame frame;

    private void open() throws Exception {
        model = editableModel(markush());
        tree = onEdt(() -> new MarkushTree(model));
        frame = show(new JScrollPane(tree));
        onEdt(tree::expandAllNodes);
    }

    @AfterEach
    void close() throws Exception {
        closeAll(frame);
    }

    private TreePath path(int rgroupId) {
        MarkushTreeNode root = (MarkushTreeNode) tree.getModel().getRoot();
        for (MarkushTreeNode node : Collections.list(root.preorderEnumeration()).stream()
                .map(MarkushTreeNode.class::cast).collect(Collectors.toList())) {
            if (node.getRgroupId() == rgroupId) {
                return new TreePath(node.getPath());
            }
        }
        throw new AssertionError("no node R" + rgroupId);
    }

    private JPopupMenu nodePopup(int rgroupId) {
        tree.expandAllNodes();
        Rectangle r = tree.getPathBounds(path(rgroupId));
        return popup(tree, r.x + r.width / 2, r.y + r.height / 2);
    }

    private void key(int code, int modifiers) {
        tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
    }

    private List<Integer> rgroupIds() {
        return Collections.list(((MarkushTreeNode) tree.getModel().getRoot()).preorderEnumeration()).stream()
                .map(n -> ((MarkushTreeNode) n).getRgroupId()).collect(Collectors.toList());
    }

    /** Answers the next JOptionPane input dialog of that title with {@code text}. */
    private static void answer(String title, String text) {
        whenWindowShows(titled(title), w -> {
            find(w, JTextField.class).get(0).setText(text);
            button(w, "OK").doClick();
        });
    }

    @Test
    void editingNeedsTheLicenceAndEditsScaffoldAndRgroupInTheEditorDialog() throws Exception {
        assertThrows(LicenseException.class, () -> new GuiFragmentModel(markush()));
        assertThrows(LicenseException.class, () -> new GuiFragmentModel(markush(), true));
        open();

        onEdt(() -> {
            tree.setSelectionPath(path(-1));
            key(KeyEvent.VK_ENTER, 0);
        });
        Window editor = window("Edit Scaffold");
        onEdt(() -> {
            find(editor, MSketchPane.class).get(0).setMol(mol("*c1ccc(*)nc1 |$_R1;;;;;_R2;;$|"));
            button(editor, "OK").doClick();
        });
        for (int i = 0; i < 100 && model.getScaffold().getAtomCount(7) == 0; i++) {
            flush();
        }
        assertEquals(1, model.getScaffold().getAtomCount(7));
        assertFalse(editor.isShowing());

        onEdt(() -> {
            button(nodePopup(2), "Edit R-group...").doClick();
        });
        Window rgroupEditor = window("Edit R-group Definition (R2)");
        onEdt(() -> {
            find(rgroupEditor, MSketchPane.class).get(0).setMol(mol("*N.*O |$_AP1;;_AP1;$|"));
            button(rgroupEditor, "OK").doClick();
        });
        for (int i = 0; i < 100 && model.getFragmentCount(2) == 1; i++) {
            flush();
        }
        assertEquals(2, model.getFragmentCount(2));
    }

    @Test
    void renameClearExcludeAndExpandInParent() throws Exception {
        open();
        answer("Rename R-group", "R5");
        onEdt(() -> {
            button(nodePopup(1), "Rename R-group...").doClick();
        });
        flush();
        assertEquals(List.of(-1, 2, 5, 3), rgroupIds());
        assertEquals(List.of(2, 5), MoleculeUtils.collectRatoms(model.getScaffold()).stream()
                .map(MolAtom::getRgroup).sorted().collect(Collectors.toList()));

        // R3 (hydroxy) goes into its parent R5's CH2-R3 member
        onEdt(() -> {
            button(nodePopup(3), "Expand in Parent").doClick();
        });
        assertEquals(List.of(-1, 2, 5), rgroupIds());
        assertEquals(1, model.getFragment(5, 2).getAtomCount(8));

        onEdt(() -> {
            button(nodePopup(2), "Clear R-group").doClick();
        });
        assertEquals(0, model.getFragmentCount(2));
        assertFalse(model.containsRgroup(2));

        // excluding needs a claim hierarchy; the fragments leave the current (dependent) claim only
        ClaimId root = onEdt(model::createRootClaim);
        ClaimId dependent = onEdt(() -> model.createClaim(root));
        onEdt(() -> {
            tree.setSelectionPath(path(5));
            key(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK);
        });
        assertEquals(dependent, model.getCurrentClaim().getClaimId().orElseThrow());
        assertEquals(0, model.getCurrentClaim().getFragmentCount(5));
        assertTrue(model.getFragments(5).stream().allMatch(f -> ClaimUtils.isIncluded(f, root)));
    }

    @Test
    void copyPasteAndBridges() throws Exception {
        open();
        onEdt(() -> {
            button(nodePopup(-1), "Copy Markush").doClick();
        });
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        RgMolecule markush = (RgMolecule) MolImporter.importMol(copied, "mrv");
        assertEquals(3, markush.getRgroupCount());

        onEdt(() -> {
            button(nodePopup(-1), "Copy Scaffold").doClick();
        });
        copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertEquals(8, MolImporter.importMol(copied, "mrv").getAtomCount());

        // copy R1's three members (one fused molecule as text) and paste them into R2
        onEdt(() -> {
            button(nodePopup(1), "Copy").doClick();
            button(nodePopup(2), "Paste").doClick();
        });
        copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertEquals(2 + 2 + 3, MolImporter.importMol(copied, "mrv").getAtomCount());
        assertEquals(4, model.getFragmentCount(2));

        // R1 and R2 side by side: create a bridge, then remove it
        onEdt(() -> {
            tree.setSelectionPaths(new TreePath[] {path(1), path(2)});
            button(nodePopup(1), "Create R-group Bridge").doClick();
        });
        assertTrue(model.containsBridge(new RgroupBridgeId(1, 2)));
        int bridge = model.getRgroupId(new RgroupBridgeId(1, 2));
        assertTrue(rgroupIds().contains(bridge));
        onEdt(() -> {
            button(nodePopup(bridge), "Remove R-group Bridge").doClick();
        });
        assertFalse(model.containsBridge(new RgroupBridgeId(1, 2)));

        // file segments of the scaffold (VMN mode only)
        UserSettingsUtils.setVmnMode(true);
        try {
            whenWindowShows(titled("Edit File Segments"), w -> {
                find(w, JTextField.class).get(0).setText("1-3");
                button(w, "Save").doClick();
            });
            onEdt(() -> {
                button(nodePopup(-1), "Edit File Segments...").doClick();
            });
            assertEquals("1-3", model.getScaffold().getPropertyObject("FileSegment"));
        } finally {
            UserSettingsUtils.setVmnMode(false);
        }
    }
}

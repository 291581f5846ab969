/*
 * Builds a ClaimHierarchyViewPanel on an editable model in a frame. It drives claim creation,
 * dependent claims, insertion, renumbering, removal and the switch between tree and list views
 * through the panel's button and row popups. After each step it compares the tree's visible row
 * texts. rows reads the rendered text of every visible row, and popupOnRow opens the context menu
 * in the middle of a row. Dialogs are answered by whenWindowShows handlers registered before the
 * click that opens them.
 */
package com.beldetia.markush.gui.editor.view;

import static com.beldetia.markush.gui.SwingTestSupport.button;
import static com.beldetia.markush.gui.SwingTestSupport.find;
import static com.beldetia.markush.gui.SwingTestSupport.onEdt;
import static com.beldetia.markush.gui.SwingTestSupport.popup;
import static com.beldetia.markush.gui.SwingTestSupport.whenWindowShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseException;

import com.beldetia.markush.gui.SwingTestSupport;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.model.ClaimId;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The claim hierarchy view, driven through its button, popup menu and dialogs. */
class ClaimHierarchyViewTest {

    /**
     * Assigned while the panel is built and disposed after the test.
     */
    private JFrame frame;

    @AfterEach
    void close() throws Exception {
        onEdt(() -> frame.dispose());
    }

    /**
     * Reads each visible row's text as the tree renders it, so list-view rows include their
     * "(depends on ...)" suffix.
     */
    private static List<String> rows(ClaimHierarchyView tree) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tree.getRowCount(); i++) {
            Object claim = tree.getPathForRow(i).getLastPathComponent();
            rows.add(tree.convertValueToText(claim, false, true, true, i, false));
        }
        return rows;
    }

    private static JPopupMenu popupOnRow(ClaimHierarchyView tree, int row) {
        Rectangle bounds = tree.getRowBounds(row);
        // Opens the popup five pixels into the row and halfway down it, so the click lands on that
        // row.
        return popup(tree, bounds.x + 5, bounds.y + bounds.height / 2);
    }

    @Test
    void buildingAndEditingAHierarchyThroughTheView() throws Exception {
        assertThrows(LicenseException.class, () -> new GuiFragmentModel(SwingTestSupport.phenylMarkush(), true));
        GuiFragmentModel model = SwingTestSupport.editableModel(SwingTestSupport.phenylMarkush());
        ClaimHierarchyViewPanel panel = onEdt(() -> {
            ClaimHierarchyViewPanel p = new ClaimHierarchyViewPanel();
            p.setFragmentModel(model);
            frame = new JFrame();
            frame.add(p);
            frame.setSize(400, 400);
            frame.setVisible(true);
            return p;
        });
        // The predicate accepts any match, so the first ClaimHierarchyView inside the panel is
        // used.
        ClaimHierarchyView tree = find(panel, ClaimHierarchyView.class, t -> true);

        // Creating the hierarchy adds one root claim and shows the tree in place of the button.
        onEdt(() -> button(panel, "Create Claim Hierarchy").doClick());
        assertEquals(1, model.getClaimCount());
        assertTrue(onEdt(tree::isShowing));
        assertEquals(List.of("Claim 1"), onEdt(() -> rows(tree)));

        // "Add Dependent Claim" twice on claim 1, then once on claim 2: a node under the claim clicked.
        onEdt(() -> button(popupOnRow(tree, 0), "Add Dependent Claim").doClick());
        onEdt(() -> button(popupOnRow(tree, 0), "Add Dependent Claim").doClick());
        // Claim 1 gets claims 2 and 3, then row 1 (claim 2) gets claim 4. Claim 4 is shown under
        // claim 2, so it appears before claim 3.
        onEdt(() -> button(popupOnRow(tree, 1), "Add Dependent Claim").doClick());
        List<ClaimId> claims = model.getClaimIdList();
        assertEquals(4, claims.size());
        // The fourth id, claim 4, has the second id, claim 2, as its parent.
        assertEquals(claims.get(1), model.getParentClaim(claims.get(3)));
        // The new claim is selected, in the model and in the tree.
        assertEquals(claims.get(3), model.getCurrentClaim().getClaimId().orElseThrow());
        assertEquals(claims.get(3), onEdt(() -> tree.getSelectionPath().getLastPathComponent()));
        assertEquals(List.of("Claim 1", "Claim 2", "Claim 4", "Claim 3"), onEdt(() -> rows(tree)));

        // "Insert Referred Claim" on claim 4 puts a new claim 4 between claim 2 and it (now claim 5).
        onEdt(() -> button(popupOnRow(tree, 2), "Insert Referred Claim").doClick());
        assertEquals(List.of("Claim 1", "Claim 2", "Claim 4", "Claim 5", "Claim 3"), onEdt(() -> rows(tree)));
        assertEquals(4, model.getCurrentClaim().getNumber().orElseThrow());

        onEdt(() -> button(popupOnRow(tree, 0), "Switch to List View").doClick());
        assertTrue(tree.isFlattened());
        // The list view shows claims in number order, each with its parent in parentheses.
        assertEquals(List.of("Claim 1", "Claim 2 (depends on Claim 1)", "Claim 3 (depends on Claim 1)",
                "Claim 4 (depends on Claim 2)", "Claim 5 (depends on Claim 4)"), onEdt(() -> rows(tree)));

        // Renumber claim 3 to 2 through the dialog; claims 2.. move up by one.
        whenWindowShows(JDialog.class::isInstance, dialog -> {
            find(dialog, JComboBox.class, c -> true).setSelectedItem("Claim 2");
            button(dialog, "OK").doClick();
        });
        // Row 2 is claim 3. Renumbering it to 2 turns the old claim 2 into claim 3, so claim 4's
        // parent now reads Claim 3.
        onEdt(() -> button(popupOnRow(tree, 2), "Renumber...").doClick());
        assertEquals(List.of("Claim 1", "Claim 2 (depends on Claim 1)", "Claim 3 (depends on Claim 1)",
                "Claim 4 (depends on Claim 3)", "Claim 5 (depends on Claim 4)"), onEdt(() -> rows(tree)));

        // Removing claim 3 removes its dependent claims too.
        onEdt(() -> button(popupOnRow(tree, 2), "Remove").doClick());
        assertEquals(List.of("Claim 1", "Claim 2 (depends on Claim 1)"), onEdt(() -> rows(tree)));

        onEdt(() -> button(popupOnRow(tree, 0), "Switch to Tree View").doClick());
        assertFalse(tree.isFlattened());
        // The tree view shows the same claims without the dependency suffix.
        assertEquals(List.of("Claim 1", "Claim 2"), onEdt(() -> rows(tree)));

        // Selecting a row selects the claim in the model, and the model's selection shows in the tree.
        onEdt(() -> tree.setSelectionRow(0));
        assertTrue(model.getCurrentClaim().isRoot());
        // The claim numbered 2 is the second visible row, so the tree selects row 1.
        onEdt(() -> model.selectClaim(model.getClaimId(2)));
        assertEquals(1, onEdt(() -> tree.getSelectionRows()[0]));

        // Removing claim 1 asks first; after OK the hierarchy is gone and the button shows again.
        whenWindowShows(JDialog.class::isInstance, dialog -> button(dialog, "OK").doClick());
        // Removing the root asks for confirmation; the handler answers OK.
        onEdt(() -> button(popupOnRow(tree, 0), "Remove").doClick());
        assertTrue(model.hasNoClaims());
        // With no claims left, the tree is hidden and the create button shows again.
        assertFalse(onEdt(tree::isShowing));
    }
}

/*
 * Exercises RgroupListView and FragmentListView over an editable model. Keyboard shortcuts and
 * popup items open structure editors or change fragments, and sketch fills an editor window,
 * presses OK and polls the model until the change lands. A Robot drag reorders an R-group, and a
 * ScaffoldViewPanel clears the scaffold. The second test creates a root claim and a dependent
 * claim and checks fragment inclusion, the list filter, the inclusion dialog and replacing a
 * fragment by a more general one. open and close create and dispose the shared model, list view
 * and frame.
 */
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.Molecule;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.util.ClaimUtils;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The scaffold panel and the R-group lists edit fragments, their inclusion and their order. */
class FragmentListViewTest {

    private GuiFragmentModel model;
    private RgroupListView lists;
    private JFrame frame;

    private void open() throws Exception {
        model = editableModel(markush());
        lists = onEdt(() -> new RgroupListView(model));
        frame = show(lists);
    }

    @AfterEach
    void close() throws Exception {
        closeAll(frame);
    }

    /**
     * Returns the fragment list whose target is the given R-group, and throws when none matches.
     */
    private FragmentListView list(int rgroupId) {
        return find(lists, FragmentListView.class).stream().filter(l -> l.getTargetRgroupId() == rgroupId)
                .findFirst().orElseThrow();
    }

    private static void key(FragmentListView list, int code, int modifiers) {
        // Sends only a KEY_PRESSED event with no character, which is enough for shortcut bindings.
        list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
    }

    private static JPopupMenu rowPopup(JList<?> list, int index) {
        Rectangle r = list.getCellBounds(index, index);
        // Opens the context menu at the centre of the given cell.
        return popup(list, r.x + r.width / 2, r.y + r.height / 2);
    }

    /** Puts {@code mol} into the editor window of that title and presses OK, then waits for {@code done}. */
    private static void sketch(String title, Molecule mol, Callable<Boolean> done) throws Exception {
        Window editor = window(title);
        onEdt(() -> {
            find(editor, MSketchPane.class).get(0).setMol(mol);
            button(editor, "OK").doClick();
        });
        // Polls up to 100 event-queue flushes.
        for (int i = 0; i < 100 && !done.call(); i++) {
            flush();
        }
        // Asserts the condition once more and uses the editor title as the failure message.
        assertTrue(done.call(), title);
    }

    @Test
    void addEditRemoveAndReorderFragmentsAndClearTheScaffold() throws Exception {
        open();
        FragmentListView r1 = list(1);
        // Alt+Insert on the R1 list opens the editor for adding a new fragment.
        onEdt(() -> key(r1, KeyEvent.VK_INSERT, InputEvent.ALT_DOWN_MASK));
        // R1 had three fragments, so four means the new one was stored.
        sketch("Add New Definition Fragment to R1", mol("*F |$_AP1;$|"), () -> model.getFragmentCount(1) == 4);
        // Atom 1 is the F that follows the attachment point in the SMILES, atomic number 9.
        assertEquals(9, model.getFragment(1, 3).getAtom(1).getAtno());

        onEdt(() -> {
            r1.setSelectedIndex(0);
            // Enter opens the edit dialog for the selected fragment, index 0.
            key(r1, KeyEvent.VK_ENTER, 0);
        });
        sketch("Edit R-group Definition Fragment (R1)", mol("*I |$_AP1;$|"),
                () -> model.getFragment(1, 0).getAtomCount(53) == 1);

        onEdt(() -> {
            // Index 3 is the fluorine fragment added above, so removing it brings R1 back to three
            // fragments.
            button(rowPopup(r1, 3), "Remove").doClick();
        });
        assertEquals(3, model.getFragmentCount(1));
        assertEquals(3, r1.getModel().getSize());

        // drag the first fragment behind the last: the transfer handler reorders the R-group
        onEdt(() -> r1.setSelectedIndex(0));
        // A real Robot drag is used because the drag gesture needs actual mouse motion events.
        java.awt.Robot robot = new java.awt.Robot();
        Rectangle from = onEdt(() -> r1.getCellBounds(0, 0));
        Rectangle to = onEdt(() -> r1.getCellBounds(2, 2));
        java.awt.Point origin = onEdt(r1::getLocationOnScreen);
        robot.setAutoDelay(30);
        robot.mouseMove(origin.x + from.x + from.width / 2, origin.y + from.y + from.height / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Moves right in 10-pixel steps from the first cell's centre to 5 pixels before the third
        // cell's right edge. For example, with cells 100 pixels wide at x = 0, 100 and 200, the
        // limit is 200 + 100 - 5 - 0 - 50 = 245, so the last point is at x = 50 + 240 = 290.
        for (int dx = 0; dx <= to.x + to.width - 5 - from.x - from.width / 2; dx += 10) {
            robot.mouseMove(origin.x + from.x + from.width / 2 + dx, origin.y + from.y + from.height / 2);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Polls up to 40 flushes until the iodine fragment reaches index 2.
        for (int i = 0; i < 40 && model.getFragment(1, 2).getAtomCount(53) == 0; i++) {
            flush();
        }
        assertEquals(1, model.getFragment(1, 2).getAtomCount(53));
        // The order [I, Br, x] became [Br, x, I], so bromine (atomic number 35) is now first.
        assertEquals(1, model.getFragment(1, 0).getAtomCount(35));

        ScaffoldViewPanel scaffold = onEdt(() -> new ScaffoldViewPanel(model, true));
        onEdt(() -> {
            scaffold.setSize(200, 200);
            frame.add(scaffold, java.awt.BorderLayout.NORTH);
            frame.validate();
            // The popup opens at (20, 20), inside the 200 by 200 scaffold panel.
            button(popup(scaffold, 20, 20), "Clear Scaffold").doClick();
        });
        assertTrue(model.getScaffold().isEmpty());
        // The empty scaffold shows the panel's EMPTY_MARKUSH text in a label.
        assertTrue(find(scaffold, javax.swing.JLabel.class).stream()
                .anyMatch(l -> ScaffoldViewPanel.EMPTY_MARKUSH.equals(l.getText())));
    }

    @Test
    void inclusionShowHideAndReplacement() throws Exception {
        open();
        ClaimId root = onEdt(model::createRootClaim);
        // The dependent claim is the one that the exclusion below affects.
        ClaimId dependent = onEdt(() -> model.createClaim(root));
        FragmentListView r1 = list(1);

        // exclude Cl from the dependent claim: hidden under "Hide Excluded", shown again under "Show All"
        onEdt(() -> {
            r1.setSelectedIndex(0);
            // Ctrl+E on the selected Cl fragment excludes it from the dependent claim.
            key(r1, KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK);
        });
        assertFalse(ClaimUtils.isIncluded(model.getFragment(1, 0), dependent));
        onEdt(() -> {
            ((javax.swing.JMenu) button(rowPopup(r1, 1), "Show/Hide Fragments")).getItem(2).doClick();
        });
        assertEquals(RgroupListView.FragmentFilter.HIDE_EXCLUDED, lists.getFragmentFilter());
        // Under HIDE_EXCLUDED, two of R1's three fragments are listed.
        assertEquals(2, onEdt(() -> r1.getModel().getSize()));
        onEdt(() -> lists.setFragmentFilter(RgroupListView.FragmentFilter.SHOW_ALL));
        assertEquals(3, onEdt(() -> r1.getModel().getSize()));

        onEdt(() -> {
            button(rowPopup(r1, 0), "Include").doClick();
        });
        // "Include" on row 0 puts Cl back into the dependent claim.
        assertTrue(ClaimUtils.isIncluded(model.getFragment(1, 0), dependent));

        // Change Inclusion: untick the dependent claim for Br
        whenWindowShows(titled("Change Inclusion of Fragment"), w -> {
            ClaimTree claims = find(w, ClaimTree.class).get(0);
            for (int row = 0; row < claims.getRowCount(); row++) {
                // Finds the row of the dependent claim and clicks five pixels into it, halfway
                // down.
                if (dependent.equals(claims.getPathForRow(row).getLastPathComponent())) {
                    Rectangle r = claims.getRowBounds(row);
                    claims.dispatchEvent(new MouseEvent(claims, MouseEvent.MOUSE_CLICKED, 0, 0,
                            r.x + 5, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
                }
            }
            button(w, "OK").doClick();
        });
        onEdt(() -> {
            button(rowPopup(r1, 1), "Change Inclusion...").doClick();
        });
        // Br is now included only in the root claim.
        assertEquals(Set.of(root), Set.copyOf(model.getFragmentInclusion(1, 1)));

        // in the root claim, replace Cl by a more general fragment
        onEdt(() -> model.selectClaim(root));
        onEdt(() -> {
            list(1).setSelectedIndex(0);
            button(rowPopup(list(1), 0), "Replace with More General...").doClick();
        });
        Window replace = window("Replace with More General");
        JList<?> suggestions = null;
        // Polls up to 100 times for the dialog's list whose first entry is a molecule with neither
        // Cl (17) nor Br (35), since the suggestions appear later.
        for (int i = 0; i < 100; i++) {
            suggestions = onEdt(() -> find(replace, JList.class).stream()
                    .filter(l -> l.getModel().getSize() > 0 && l.getModel().getElementAt(0) instanceof Molecule
                            && ((Molecule) l.getModel().getElementAt(0)).getAtomCount(17) == 0
                            && ((Molecule) l.getModel().getElementAt(0)).getAtomCount(35) == 0)
                    .findFirst().orElse(null));
            if (suggestions != null) {
                break;
            }
            flush();
        }
        // An effectively final copy of the result, for use inside the lambda below.
        JList<?> found = suggestions;
        assertTrue(found != null, "suggestions");
        int before = model.getFragmentCount(1);
        onEdt(() -> {
            found.setSelectedIndex(0);
            button(replace, "Add Selected").doClick();
            button(replace, "OK").doClick();
        });
        // Polls until R1 gains a fragment after OK.
        for (int i = 0; i < 100 && model.getFragmentCount(1) == before; i++) {
            flush();
        }
        // the general fragment joins R1; Cl stays for the dependent claim only
        assertEquals(before + 1, model.getFragmentCount(1));
        // The general fragment is first in R1 and holds no chlorine.
        Molecule general = model.getFragment(1, 0);
        assertEquals(0, general.getAtomCount(17));
        assertTrue(ClaimUtils.isIncluded(general, root));
        // The chloro fragment is found by its single Cl atom, wherever it now sits in the list.
        Molecule chloro = model.getFragments(1).stream().filter(f -> f.getAtomCount(17) == 1).findFirst().orElseThrow();
        assertTrue(ClaimUtils.isIncluded(chloro, dependent));
        assertFalse(ClaimUtils.isIncluded(chloro, root));
    }
}

/*
 * Tests FixerPanel against two kinds of model. A GuiFragmentModel is checked in the background and
 * reports each finished check with a ModelCheckedEvent; a StructureTableModel has a checker per
 * row. For the fragment model, each change is run on the EDT, the test waits for the check event,
 * and only then reads statuses, the results table and the fragment counts after the panel's fix
 * buttons are pressed. For the table model, the results shown follow the table's selected row.
 */
package com.beldetia.markush.gui.checker;

import static com.beldetia.markush.gui.SwingTestSupport.button;
import static com.beldetia.markush.gui.SwingTestSupport.find;
import static com.beldetia.markush.gui.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.gui.SwingTestSupport;
import com.beldetia.markush.gui.SwingTestSupport.ThrowingRunnable;
import com.beldetia.markush.gui.editor.model.FragmentModelChecker;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.events.ModelCheckedEvent;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.model.StructureTableModelOptions;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** The Markush checker in the background, the fixer panel's buttons, and the checker of each table row. */
class FixerPanelTest {

    /**
     * R1 members by index: 0 is methyl, 1 is ethyl and 2 is chloro.
     */
    private static RgMolecule markush() throws Exception {
        RgMolecule markush = new RgMolecule();
        markush.setRoot(MolImporter.importMol("*c1ccccc1 |$_R1;;;;;;$|"));
        markush.addRgroup(1, MolImporter.importMol("*C |$_AP1;$|"));
        markush.addRgroup(1, MolImporter.importMol("*CC |$_AP1;;$|"));
        markush.addRgroup(1, MolImporter.importMol("*Cl |$_AP1;$|"));
        return markush;
    }

    /** Runs the change and waits for the checker's answer to it. */
    private static void changeAndWaitForCheck(GuiFragmentModel model, ThrowingRunnable change) throws Exception {
        // Starts with no permits; each ModelCheckedEvent adds one, so tryAcquire waits for the
        // first check after the listener is added.
        Semaphore checked = new Semaphore(0);
        model.addListener(e -> {
            if (e instanceof ModelCheckedEvent) {
                checked.release();
            }
        });
        onEdt(change);
        // Waits up to 20 s and fails the test if no check finished.
        assertTrue(checked.tryAcquire(20, TimeUnit.SECONDS));
        // Lets EDT work queued after the check event, such as panel updates, run before the
        // assertions.
        onEdt(() -> { });
    }

    @Test
    void nowhereIncludedFragmentsAreFoundAndFixed() throws Exception {
        GuiFragmentModel model = SwingTestSupport.editableModel(markush());
        // The root claim is created first, and creating the checker then triggers the first check
        // that is waited for.
        model.createRootClaim();
        changeAndWaitForCheck(model, () -> FragmentModelChecker.create(model));
        // Position (1, 2) is R1's chloro, which is OK while every member is included.
        assertEquals(CheckerStatus.OK, model.getCheckerStatus(1, 2));

        // Chlorine taken out of claim 1 is included nowhere: the checker marks it.
        changeAndWaitForCheck(model, () -> model.setFragmentInclusion(1, 2, List.of()));
        assertNotEquals(CheckerStatus.OK, model.getCheckerStatus(1, 2));
        assertEquals(CheckerStatus.OK, model.getCheckerStatus(1, 0));

        FixerPanel panel = onEdt(() -> {
            FixerPanel p = new FixerPanel();
            p.setModel(model);
            return p;
        });
        // The panel's only table is its results table, so the first JTable found is taken.
        JTable results = find(panel, JTable.class, t -> true);
        assertTrue(onEdt(results::getRowCount) > 0);
        assertTrue(onEdt(() -> button(panel, "Fix All").isEnabled()));
        changeAndWaitForCheck(model, () -> {
            results.setRowSelectionInterval(0, 0);
            button(panel, "Fix Selected").doClick();
        });
        // Fixing the selected row removed the unincluded chloro, leaving 3 − 1 = 2 members; no
        // issues remain.
        assertEquals(2, model.getFragmentCount(1));
        assertEquals(CheckerStatus.OK, model.getCheckerStatus(1, 1));
        assertEquals(0, onEdt(results::getRowCount));

        // "Fix All" after excluding ethyl too.
        changeAndWaitForCheck(model, () -> model.setFragmentInclusion(1, 1, List.of()));
        // Ethyl is now included nowhere, so the results table lists it.
        assertTrue(onEdt(results::getRowCount) > 0);
        changeAndWaitForCheck(model, () -> button(panel, "Fix All").doClick());
        assertEquals(1, model.getFragmentCount(1));
        // Only methyl remains: ethyl's three atoms minus one, that is the attachment point and one
        // carbon.
        assertEquals(3 - 1, model.getFragment(1, 0).getAtomCount());
    }

    @Test
    void eachTableRowIsChecked() throws Exception {
        StructureTableModel table = new StructureTableModel(null, new StructureTableModelOptions());
        table.insertEmptyRow();
        // A triple bond in a six-membered ring, which the row's checker reports as one error.
        table.setMolecule(0, MolImporter.importMol("C1CCC#CC1"), null);
        table.insertEmptyRow();
        table.setMolecule(1, MolImporter.importMol("C1CCCCC1"), null);

        // The status is read right after setMolecule without waiting, so each row is checked as
        // its molecule is set.
        assertEquals(CheckerStatus.ERROR, table.getRow(0).getStatus());
        assertEquals(1, table.getRow(0).getCheckerRunner().getResultList().size());
        assertEquals(CheckerStatus.OK, table.getRow(1).getStatus());

        FixerPanel panel = onEdt(() -> {
            FixerPanel p = new FixerPanel();
            p.setModel(table);
            return p;
        });
        JTable results = find(panel, JTable.class, t -> true);
        // With row 0 selected, the panel lists its single result; selecting the clean row 1
        // empties the list.
        onEdt(() -> table.setSelectedIndices(List.of(0)));
        assertEquals(1, onEdt(results::getRowCount));
        onEdt(() -> table.setSelectedIndices(List.of(1)));
        assertEquals(0, onEdt(results::getRowCount));
    }
}

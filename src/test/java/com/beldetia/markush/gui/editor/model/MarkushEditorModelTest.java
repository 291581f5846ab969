/*
 * Tests MarkushEditorModel and GuiFragmentModel without showing a window; only the table edits run
 * on the event dispatch thread. It covers example lists written into the Markush as molecule
 * properties by prepareExport and read back after an MRV round trip. It also covers list removal
 * keeping the current list, the licence check on editable models, undo and redo through
 * FragmentModelUndoManager, and the FragmentSelectionModel state.
 */
package com.beldetia.markush.gui.editor.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.gui.SwingTestSupport;
import com.beldetia.markush.gui.structures.model.ColumnType;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.util.MoleculeUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The editor model: example lists saved into the Markush, undo of Markush edits, the fragment selection. */
class MarkushEditorModelTest {

    @Test
    void exampleListsAreSavedIntoTheMarkush() throws Exception {
        MarkushEditorModel model = new MarkushEditorModel(SwingTestSupport.editableModel(SwingTestSupport.phenylMarkush()));
        SwingTestSupport.onEdt(() -> {
            model.addExampleList("Examples", List.of(MolImporter.importMol("Cc1ccccc1"),
                    MolImporter.importMol("Clc1ccccc1")));
            StructureTableModel table = model.getExampleList(0).getTableModel();
            table.addColumn("pIC50", ColumnType.INTEGER);
            // Row 1 is the chlorobenzene row, and the INTEGER column takes the text "7".
            table.setValueAt("7", 1, table.findColumn("pIC50"));
        });

        // prepareExport returns a Callable, and call runs the export on the test thread.
        RgMolecule exported = model.prepareExport().call();
        // A round trip through MRV text checks that the properties survive serialization, not only
        // that they are set in memory.
        Molecule saved = MolImporter.importMol(MolExporter.exportToFormat(exported, "mrv"), "mrv");
        assertEquals("1", saved.getProperty("example_list_count"));
        assertEquals("Examples", saved.getProperty("example_list_0_name"));
        // The columns property joins each column name and its type with a colon.
        assertEquals("pIC50:" + ColumnType.INTEGER, saved.getProperty("example_list_0_columns"));
        List<Molecule> rows = MoleculeUtils.readMolecules(saved.getProperty("example_list_0_structures"));
        assertEquals(2, rows.size());
        assertEquals("7", rows.get(1).getProperty("pIC50"));
        assertEquals(2, ((RgMolecule) saved).getRgroupMemberCount(0));

        // Removing a list before the current one keeps the current list.
        SwingTestSupport.onEdt(() -> {
            model.addExampleList("More");
            model.addExampleList("Last");
            model.selectExampleList(1);
            // The lists are Examples(0), More(1) and Last(2), with More current. Removing index 0
            // shifts More to index 0, and it stays current.
            model.removeExampleList(0);
        });
        assertEquals("More", model.getExampleList(model.getCurrentExampleListIndex().getAsInt()).getName());

        // Reading them back goes through an editable GuiFragmentModel, which the licence check refuses.
        assertThrows(LicenseException.class, () -> new MarkushEditorModel(saved, true));
    }

    @Test
    void markushEditsAreUndoneAndRedone() throws Exception {
        // The one-argument constructor is refused by the licence check, so editable models in the
        // tests come from the support class's editableModel.
        assertThrows(LicenseException.class, () -> new GuiFragmentModel(SwingTestSupport.phenylMarkush()));
        GuiFragmentModel model = SwingTestSupport.editableModel(SwingTestSupport.phenylMarkush());
        FragmentModelUndoManager undo = new FragmentModelUndoManager(model);

        // R1 starts with two 2-atom fragments. Adding *CC (three atoms) gives [2, 2, 3], and
        // removing index 0 gives [2, 3].
        model.addFragments(1, List.of(MolImporter.importMol("*CC |$_AP1;;$|")), true);
        model.removeFragments(1, 0);
        assertEquals(List.of(2, 3), atomCounts(model));

        // Each undo reverts one edit, newest first: the removal, then the addition.
        undo.undo();
        assertEquals(List.of(2, 2, 3), atomCounts(model));
        undo.undo();
        assertEquals(List.of(2, 2), atomCounts(model));
        // Only the two edits were recorded, so nothing is left to undo.
        assertFalse(undo.canUndo());
        undo.redo();
        // Both redos re-apply the edits in their original order.
        undo.redo();
        assertEquals(List.of(2, 3), atomCounts(model));

        // A read-only model refuses edits.
        GuiFragmentModel readOnly = new GuiFragmentModel(SwingTestSupport.phenylMarkush(), false);
        // A model built with false as its second argument throws UnsupportedOperationException on
        // edits.
        assertThrows(UnsupportedOperationException.class, () -> readOnly.removeFragments(1, 0));
    }

    /**
     * Atom counts of R1's fragments in list order, used as a compact fingerprint of the R-group.
     */
    private static List<Integer> atomCounts(GuiFragmentModel model) {
        return model.getFragments(1).stream().map(Molecule::getAtomCount).toList();
    }

    @Test
    void fragmentSelection() throws Exception {
        GuiFragmentModel model = new GuiFragmentModel(SwingTestSupport.phenylMarkush(), false);
        FragmentSelectionModel selection = model.getSelectionModel();
        // With these arguments only fragment index 1 of R1 ends up selected.
        selection.selectFragments(1, 1, 1);
        assertEquals(Set.of(1), selection.getSelectedRgroupIds());
        assertArrayEquals(new int[] {1}, selection.getSelectedFragments(1));
        // Fragments are selected in the R-group's list; the tree selection (scaffold, R-groups) is apart.
        assertTrue(selection.isOverviewMode());
        assertFalse(selection.isSingleRgroupSelection());

        // setSelection replaces the whole selection with the given map of R-group to fragment
        // indices.
        selection.setSelection(Map.of(1, Set.of(0, 1)));
        assertArrayEquals(new int[] {0, 1}, selection.getSelectedFragments(1));
        selection.clearFragmentSelections();
        assertArrayEquals(new int[0], selection.getSelectedFragments(1));
        // Selecting the scaffold leaves no explicitly selected R-groups.
        selection.selectScaffold();
        assertTrue(selection.isScaffoldSelection());
        assertTrue(selection.getExplicitlySelectedRgroupIds().isEmpty());
    }
}

/*
 * Drives the structure table, the structure list and the molecule grid through their real Swing
 * components. Each test builds a StructureTableModel from SMILES, shows a view over it in a
 * JFrame, clicks toolbar buttons, popup items and dialog buttons, and then checks the model. Swing
 * calls go through onEdt. Replies to dialogs are registered with whenWindowShows before the click
 * that opens them, so each dialog shown during that click gets its answer. Rows are told apart by
 * heavy-atom count: toluene has 7, benzene 6 and ethylbenzene 8.
 */
package com.beldetia.markush.gui.structures.view;

import static com.beldetia.markush.gui.SwingTestSupport.button;
import static com.beldetia.markush.gui.SwingTestSupport.find;
import static com.beldetia.markush.gui.SwingTestSupport.onEdt;
import static com.beldetia.markush.gui.SwingTestSupport.popup;
import static com.beldetia.markush.gui.SwingTestSupport.titled;
import static com.beldetia.markush.gui.SwingTestSupport.whenWindowShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.Molecule;

import com.beldetia.markush.gui.SwingTestSupport;
import com.beldetia.markush.gui.common.view.StructureEditorDialog;
import com.beldetia.markush.gui.common.view.grid.MoleculeGridModel;
import com.beldetia.markush.gui.common.view.grid.MoleculeGridView;
import com.beldetia.markush.gui.editor.model.MarkushEditorModel;
import com.beldetia.markush.gui.structures.model.ColumnType;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.model.StructureTableModelOptions;
import com.beldetia.markush.gui.structures.model.StructureTableModelUndoManager;
import com.beldetia.markush.util.CompoundToMarkushAligner;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The structure table, driven through its toolbar, popup menus and dialogs. */
class StructureTableViewTest {

    /**
     * Holds the window of the current test; each helper or test that shows a view replaces it.
     */
    private JFrame frame;

    @AfterEach
    void close() throws Exception {
        // Disposes every Frame the JVM holds, not only this.frame, so a StructureEditorDialog
        // opened by a test is closed as well.
        onEdt(() -> {
            for (Frame f : Frame.getFrames()) {
                f.dispose();
            }
        });
    }

    /**
     * Builds one row per SMILES: each row is inserted empty, then its molecule is set at the last
     * index, size() - 1. With no arguments the model has no rows.
     */
    static StructureTableModel table(String... smiles) throws Exception {
        StructureTableModel model = new StructureTableModel(null, new StructureTableModelOptions());
        for (String s : smiles) {
            model.insertEmptyRow();
            model.setMolecule(model.size() - 1, MolImporter.importMol(s), null);
        }
        return model;
    }

    /**
     * Shows the model in a StructureTableViewPanel inside a 900 by 600 frame and returns the
     * panel's table view, on which the tests act.
     */
    private StructureTableView show(StructureTableModel model) throws Exception {
        return onEdt(() -> {
            frame = new JFrame();
            StructureEditorDialog.createInstance(frame);
            StructureTableViewPanel panel = new StructureTableViewPanel(model);
            frame.add(panel);
            frame.setSize(900, 600);
            frame.setVisible(true);
            return panel.getTableView();
        });
    }

    /**
     * Collects the column names in view order, so a column moved in the column model appears at
     * its new place.
     */
    private static List<String> columns(StructureTableView view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getColumnCount(); i++) {
            names.add(view.getColumnName(i));
        }
        return names;
    }

    /**
     * Opens the header popup 5 pixels inside the named column's header rectangle and clicks the
     * menu item found by its text.
     */
    private static void headerPopup(StructureTableView view, String column, String item) throws Exception {
        onEdt(() -> {
            Rectangle r = view.getTableHeader().getHeaderRect(view.getColumnModel().getColumnIndex(column));
            JPopupMenu menu = popup(view.getTableHeader(), r.x + 5, r.y + 5);
            view.getTableHeader().setDraggedColumn(null);
            button(menu, item).doClick();
        });
    }

    /**
     * Opens the table popup over column 1, the Structure column, of the given view row and clicks
     * the named item.
     */
    private static void rowPopup(StructureTableView view, int row, String item) throws Exception {
        onEdt(() -> {
            Rectangle r = view.getCellRect(row, 1, true);
            button(popup(view, r.x + 5, r.y + 5), item).doClick();
        });
    }

    /**
     * Polls the condition on the EDT every 50 ms, at most 100 times (about 5 seconds), then
     * asserts it once more. A condition still false after the wait therefore fails the test
     * instead of passing silently.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !onEdt(condition::getAsBoolean); i++) {
            Thread.sleep(50);
        }
        assertTrue(onEdt(condition::getAsBoolean));
    }

    @Test
    void rowsThroughTheToolbarAndThePopupMenu() throws Exception {
        // Starts with two rows: toluene with 7 atoms and benzene with 6.
        StructureTableModel model = table("Cc1ccccc1", "c1ccccc1");
        StructureTableView view = show(model);
        // The toolbar button is located by its tooltip text, not by its position.
        AbstractButton addRow = onEdt(() -> find(frame.getContentPane(), AbstractButton.class,
                b -> "Add new row...".equals(b.getToolTipText())));

        // "Add new row..." opens the structure editor on the new row; OK puts the structure into the table.
        onEdt(() -> addRow.doClick());
        // The click returns before the editor is known to be up, so the test waits until a
        // StructureEditorDialog frame is showing.
        waitFor(() -> editorShowing());
        onEdt(() -> {
            JFrame editor = editorWindow();
            // Ethylbenzene, 8 atoms, is put into the editor's sketch pane before OK is pressed.
            find(editor.getContentPane(), MSketchPane.class, p -> true).setMol(MolImporter.importMol("CCc1ccccc1"));
            button(editor.getContentPane(), "OK").doClick();
        });
        // The wait covers both the new third row, index 2, and its molecule being filled in.
        waitFor(() -> model.size() == 3 && !model.getMolecule(2).isEmpty());
        assertEquals(8, model.getMolecule(2).getAtomCount());

        // Copy the first row, remove it, paste it back at the end.
        onEdt(() -> view.setRowSelectionInterval(0, 0));
        // Row 0 is toluene. After Remove the rows are benzene and ethylbenzene, so row 0 has 6
        // atoms. Paste then appends toluene as row 2 with 7 atoms and selects it.
        rowPopup(view, 0, "Copy");
        rowPopup(view, 0, "Remove Row(s)");
        assertEquals(2, model.size());
        assertEquals(6, model.getMolecule(0).getAtomCount());
        rowPopup(view, 0, "Paste");
        assertEquals(3, model.size());
        assertEquals(7, model.getMolecule(2).getAtomCount());
        assertEquals(List.of(2), model.getSelectedIndices());

        // A second toluene is marked as a duplicate: the table asks, and both rows are marked.
        whenWindowShows(JDialog.class::isInstance, dialog -> button(dialog, "Yes").doClick());
        onEdt(() -> view.setValueAt(MolImporter.importMol("Cc1ccccc1"), 0, 1));
        waitFor(() -> model.hasDuplicates(0));
        assertTrue(model.hasDuplicates(2));
        assertFalse(model.hasDuplicates(1));
        // prepareRenderer configures the shared renderer for cell (0, 1), after which its
        // duplicate flag reflects row 0.
        StructureTableCellRenderer renderer = (StructureTableCellRenderer) onEdt(() -> view.getCellRenderer(0, 1));
        onEdt(() -> view.prepareRenderer(renderer, 0, 1));
        assertTrue(renderer.isShowDuplicate());
    }

    private static boolean editorShowing() {
        return editorWindow() != null;
    }

    /**
     * Returns the first showing StructureEditorDialog among all frames, or null when none is
     * showing.
     */
    private static JFrame editorWindow() {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof StructureEditorDialog && f.isShowing()) {
                return (JFrame) f;
            }
        }
        return null;
    }

    @Test
    void columnsSortingAndExport(@TempDir Path dir) throws Exception {
        // Rows are toluene, benzene and ethylbenzene, so later atom counts of 7, 6 and 8 identify
        // them.
        StructureTableModel model = table("Cc1ccccc1", "c1ccccc1", "CCc1ccccc1");
        StructureTableView view = show(model);
        AbstractButton newColumn = onEdt(() -> find(frame.getContentPane(), AbstractButton.class,
                b -> "Create new column...".equals(b.getToolTipText())));

        // New column through NewColumnDialog: name and type.
        for (String[] column : new String[][] {{"Activity", "Integer"}, {"Note", "String"}}) {
            // For each pair the handler is registered before the click. It types the name, picks
            // the type by its shown name and presses Create.
            whenWindowShows(JDialog.class::isInstance, dialog -> {
                find(dialog, JTextField.class, t -> true).setText(column[0]);
                find(dialog, JComboBox.class, c -> true).setSelectedItem(column[1]);
                button(dialog, "Create").doClick();
            });
            onEdt(() -> newColumn.doClick());
        }
        // The new columns follow the fixed # and Structure columns. Activity has Integer class, so
        // the strings set below come back as numbers.
        assertEquals(List.of("#", "Structure", "Activity", "Note"), onEdt(() -> columns(view)));
        assertEquals(Integer.class, model.getColumnClass("Activity"));
        onEdt(() -> {
            view.setValueAt("5", 0, 2);
            view.setValueAt("1", 1, 2);
            view.setValueAt("3", 2, 2);
            view.setValueAt("keep", 0, 3);
        });

        // Rename through the header popup and its dialog.
        whenWindowShows(JDialog.class::isInstance, dialog -> {
            // This handler must exist before the popup item opens the rename dialog.
            find(dialog, JTextField.class, t -> true).setText("IC50");
            button(dialog, "Rename").doClick();
        });
        headerPopup(view, "Activity", "Rename Column...");
        assertEquals(List.of("#", "Structure", "IC50", "Note"), onEdt(() -> columns(view)));

        // Sort by the Integer column: ascending, descending, unsorted.
        onEdt(() -> view.getRowSorter().toggleSortOrder(2));
        // The Activity values by model row are 5, 1 and 3, so ascending order shows 1, 3, 5 and
        // view row 0 is model row 1. The second toggle puts 5 first, and after the third toggle
        // the test expects no sort keys.
        assertEquals(List.of(1, 3, 5), onEdt(() -> List.of(view.getValueAt(0, 2), view.getValueAt(1, 2),
                view.getValueAt(2, 2))));
        assertEquals(1, onEdt(() -> view.convertRowIndexToModel(0)));
        onEdt(() -> view.getRowSorter().toggleSortOrder(2));
        assertEquals(5, onEdt(() -> view.getValueAt(0, 2)));
        onEdt(() -> view.getRowSorter().toggleSortOrder(2));
        assertTrue(onEdt(() -> view.getRowSorter().getSortKeys().isEmpty()));

        // Export writes the rows with their values into a file that reads back.
        SwingTestSupport.FileSelectorDirectory.use(dir.toFile());
        // The export writes structures.sdf into the temporary directory set just above. The file
        // is then read molecule by molecule until read() returns null.
        onEdt(() -> view.exportStructures());
        File exported = dir.resolve("structures.sdf").toFile();
        List<Molecule> read = new ArrayList<>();
        MolImporter importer = new MolImporter(exported.getPath());
        for (Molecule m = importer.read(); m != null; m = importer.read()) {
            read.add(m);
        }
        importer.close();
        assertEquals(3, read.size());
        // Column values arrive as SD properties under the current column names, in text form. Row
        // 2 still holds the 8-atom ethylbenzene because the sort was cleared before the export.
        assertEquals("5", read.get(0).getProperty("IC50"));
        assertEquals("keep", read.get(0).getProperty("Note"));
        assertEquals(8, read.get(2).getAtomCount());

        // Move "Note" before "IC50" in the view, then delete "Note" from its header: "IC50" and its values stay.
        onEdt(() -> view.getColumnModel().moveColumn(3, 2));
        // moveColumn changes only the view order. In the model IC50 keeps index 2 and Note index
        // 3, which is why model.getValueAt(0, 2) still returns 5 after Note is deleted through the
        // header.
        assertEquals(List.of("#", "Structure", "Note", "IC50"), onEdt(() -> columns(view)));
        whenWindowShows(JDialog.class::isInstance, dialog -> button(dialog, "Yes").doClick());
        headerPopup(view, "Note", "Delete Column");
        assertEquals(List.of("#", "Structure", "IC50"), onEdt(() -> columns(view)));
        assertEquals(5, model.getValueAt(0, 2));
    }

    @Test
    void dragARowBelowTheLastRowMovesItToTheEnd() throws Exception {
        // Uses real mouse input: press at the centre of row 0, move down in 10-pixel steps to 30
        // pixels below the last row's bottom edge, and release there. Screen points are cell
        // rectangles offset by the table's location on screen. Toluene ends up last, benzene
        // becomes row 0, and the selection follows the moved row to index 2.
        StructureTableModel model = table("Cc1ccccc1", "c1ccccc1", "CCc1ccccc1");
        StructureTableView view = show(model);
        onEdt(() -> view.setRowSelectionInterval(0, 0));
        Rectangle from = onEdt(() -> view.getCellRect(0, 0, true));
        Rectangle last = onEdt(() -> view.getCellRect(2, 0, true));
        Point origin = onEdt(view::getLocationOnScreen);
        Robot robot = new Robot();
        // Robot waits 30 ms after each generated event.
        robot.setAutoDelay(30);
        int x = origin.x + from.x + from.width / 2;
        robot.mouseMove(x, origin.y + from.y + from.height / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int y = from.y + from.height / 2; y <= last.y + last.height + 30; y += 10) {
            robot.mouseMove(x, origin.y + y);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        waitFor(() -> model.getMolecule(2).getAtomCount() == 7);
        assertEquals(6, model.getMolecule(0).getAtomCount());
        assertEquals(List.of(2), model.getSelectedIndices());
    }

    @Test
    void columnEditsAreUndoneAndRedone() throws Exception {
        // The undo manager records edits made straight on the model after it is created. The five
        // undos run in reverse order: the removed N returns at index 2 with its value 4, then the
        // reorder, the rename and the value set are undone, and last the Count column itself.
        // Note, the first edit, is left in place. Redoing everything returns to the three-column
        // end state, and one more undo restores N with 4.
        StructureTableModel model = table("Cc1ccccc1", "c1ccccc1");
        StructureTableModelUndoManager undo = new StructureTableModelUndoManager(model);
        model.addColumn("Note", ColumnType.STRING);
        model.addColumn("Count", ColumnType.INTEGER);
        // Count sits at model index 3 and is INTEGER, so "4" is stored as the number 4.
        model.setValueAt("4", 0, 3);
        model.renameColumn("Count", "N");
        model.reorderColumns(List.of("#", "Structure", "N", "Note"));
        // After the reorder, index 2 is N, so N and its value are removed.
        model.removeColumn(2);
        assertEquals(List.of("#", "Structure", "Note"), names(model));

        undo.undo();
        assertEquals(List.of("#", "Structure", "N", "Note"), names(model));
        assertEquals(4, model.getValueAt(0, 2));
        undo.undo();
        undo.undo();
        assertEquals(List.of("#", "Structure", "Note", "Count"), names(model));
        undo.undo();
        assertEquals(null, model.getValueAt(0, 3));
        undo.undo();
        assertEquals(List.of("#", "Structure", "Note"), names(model));
        while (undo.canRedo()) {
            undo.redo();
        }
        assertEquals(List.of("#", "Structure", "Note"), names(model));
        undo.undo();
        assertEquals(List.of("#", "Structure", "N", "Note"), names(model));
        assertEquals(4, model.getValueAt(0, 2));
    }

    @Test
    void structureListPopupAndItsDialogs() throws Exception {
        // Example list E holds three structures of 8, 7 and 3 heavy atoms inside a Markush editor
        // model. An Id column gives the third one the value ex3.
        MarkushEditorModel editor = new MarkushEditorModel(SwingTestSupport.editableModel(SwingTestSupport.markush()));
        StructureTableModel model = onEdt(() -> editor.addExampleList("E", List.of(MolImporter.importMol("Clc1ccc(N)cc1"),
                MolImporter.importMol("Brc1ccccc1"), MolImporter.importMol("CCC"))).getTableModel());
        model.addColumn("Id", ColumnType.STRING);
        model.setValueAt("ex3", 2, 2);
        // The list view of a StructureListPanel takes all the popup clicks below.
        StructureListView list = onEdt(() -> {
            frame = new JFrame();
            StructureEditorDialog.createInstance(frame);
            StructureListPanel panel = new StructureListPanel(model, true);
            frame.add(panel);
            frame.setSize(900, 300);
            frame.setVisible(true);
            return panel.getView();
        });

        // Select All / Clear Selection from empty space; Copy a clicked structure, Remove it, Paste it at the end.
        int width = onEdt(list::getWidth);
        // x = width - 5 lies past the cells, where Select All and Clear Selection act on every
        // row.
        listPopup(list, width - 5, "Select All");
        assertEquals(List.of(0, 1, 2), model.getSelectedIndices());
        listPopup(list, width - 5, "Clear Selection");
        assertEquals(List.of(), model.getSelectedIndices());
        Rectangle cell = onEdt(() -> list.getCellBounds(0, 0));
        // Copy at the first cell selects row 0. Remove leaves the 7- and 3-atom rows, which moves
        // the ex3 structure to index 1. Paste appends the 8-atom structure as row 2 and selects
        // it.
        listPopup(list, cell.x + 5, "Copy");
        assertEquals(List.of(0), model.getSelectedIndices());
        listPopup(list, cell.x + 5, "Remove");
        assertEquals(List.of(7, 3), List.of(model.getMolecule(0).getAtomCount(), model.getMolecule(1).getAtomCount()));
        listPopup(list, cell.x + 5, "Paste");
        assertEquals(3, model.size());
        assertEquals(8, model.getMolecule(2).getAtomCount());
        assertEquals(List.of(2), model.getSelectedIndices());

        // The chosen property becomes each structure's shown id; "<None>" clears it.
        for (String choice : new String[] {"Id", "<None>"}) {
            // With Id chosen, row 1, which holds ex3 after the move above, shows it as its display
            // id. <None> leaves no display id.
            whenWindowShows(titled("Select Property To Display"), dialog -> {
                find(dialog, JComboBox.class, c -> true).setSelectedItem(choice);
                button(dialog, "Select").doClick();
            });
            listPopup(list, cell.x + 5, "Select Property to Display...");
            assertEquals(choice.equals("Id") ? Optional.of("ex3") : Optional.empty(), model.getDisplayId(1));
        }

        // Aligning goes through MarkushMatcher, which the licence check refuses: an error message shows, the
        // dialog closes and the rows stay as they were.
        List<Molecule> before = model.getMolecules();
        // Collects each message shown; the handler closes each message with OK.
        List<Object> shown = new ArrayList<>();
        whenWindowShows(titled("Align to Markush Scaffold"), dialog -> button(dialog, "Align").doClick());
        whenWindowShows(w -> !find(w, JOptionPane.class).isEmpty(), message -> {
            shown.add(find(message, JOptionPane.class, p -> true).getMessage());
            button(message, "OK").doClick();
        });
        // A background thread disposes any window titled Align to Markush Scaffold after 5
        // seconds, so the popup click below can return even if the dialog stays open.
        new Thread(() -> {
            try {
                Thread.sleep(5000);
                onEdt(() -> Arrays.stream(Window.getWindows()).filter(titled("Align to Markush Scaffold"))
                        .forEach(Window::dispose));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        listPopup(list, cell.x + 5, "Align to Markush Scaffold...");
        // Exactly one message is expected, and the row molecules must be unchanged.
        assertEquals(List.of("Error during alignment of exemplified structures to Markush."), shown);
        assertEquals(before, model.getMolecules());
        // Calling the aligner directly on the editor's Markush shows the same refusal as a
        // LicenseException.
        assertThrows(LicenseException.class, () -> CompoundToMarkushAligner.align(editor.getFragmentModel()
                .getMarkush(), model.getMolecule(0)));
    }

    @Test
    void aLongStructureIdIsShortenedEvenInANarrowCell() throws Exception {
        // One row whose Id column holds a 19-character id, which is then made the display id.
        StructureTableModel model = table("Brc1ccccc1");
        model.addColumn("Id", ColumnType.STRING);
        model.setValueAt("a-long-structure-id", 0, 2);
        model.setDisplayIdColumnName("Id");
        JList<Molecule> list = new JList<>();
        list.setSize(200, 20);
        // The cell is painted at 20 by 20 pixels into an image, with no window involved.
        // assertTimeoutPreemptively aborts after 10 seconds, so a shortening loop that never finds
        // a fitting form fails the test instead of hanging it.
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        // Even the shortest form of the id is wider than the cell: painting still ends.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            Component cell = new StructureListCellRenderer(model)
                    .getListCellRendererComponent(list, model.getMolecule(0), 0, false, false);
            cell.setSize(20, 20);
            cell.paint(image.getGraphics());
        });
    }

    @Test
    void moleculeGridReflowsKeepingTheSelectionAndShowsAStructure() throws Exception {
        // Seven molecules: with 5 columns they fill one row of 5 and a second row of 2, which
        // gives the 2 rows checked below.
        MoleculeGridModel grid = new MoleculeGridModel();
        for (String smiles : new String[] {"C", "CC", "CCC", "CCCC", "CCCCC", "CCCCCC", "Cc1ccccc1"}) {
            grid.add(MolImporter.importMol(smiles));
        }
        MoleculeGridView view = onEdt(() -> {
            frame = new JFrame();
            StructureEditorDialog.createInstance(frame);
            MoleculeGridView v = new MoleculeGridView(grid);
            frame.add(new JScrollPane(v));
            frame.setSize(600, 500);
            frame.setVisible(true);
            return v;
        });
        assertEquals(2, onEdt(view::getRowCount));
        // The row height is width / 5 / 1.5 + 10, with integer division by 5 and truncation at the
        // end. For a width of 600 this is 120 / 1.5 = 80, plus 10, giving 90.
        assertTrue(onEdt(() -> view.getRowHeight() == (int) (view.getWidth() / 5 / 1.5) + 10));

        // Cell 7 (row 1, column 1) stays selected when the grid reflows to 4 columns; 0 columns is ignored.
        onEdt(() -> view.changeSelection(1, 1, false, false));
        // Cell 7 is item index 6, which is row 1, column 1 with 5 columns. With 4 columns index 6
        // becomes row 1, column 2, and the selection must follow it. Rows stay at 2, since 7 items
        // need two rows of 4.
        onEdt(view::decreaseColumnCount);
        onEdt(() -> view.setColumnCount(0));
        assertEquals(List.of(4, 2, 1, 2), onEdt(() -> List.of(view.getColumnCount(), view.getRowCount(),
                view.getSelectedRow(), view.getSelectedColumn())));
        Rectangle cell = onEdt(() -> view.getCellRect(1, 2, true));
        // The number label inside the renderer component for cell (1, 2) must read 7.
        JLabel number = onEdt(() -> find((Container) view.prepareRenderer(view.getCellRenderer(1, 2), 1, 2),
                JLabel.class, l -> true));
        assertEquals("7", number.getText());

        // "View Structure..." opens the structure read-only under the cell's number.
        onEdt(() -> button(popup(view, cell.x + 5, cell.y + 5), "View Structure...").doClick());
        // The editor window is titled with the cell number and shows the seventh molecule, 7
        // atoms.
        waitFor(() -> editorShowing());
        assertEquals("View Structure 7", onEdt(() -> editorWindow().getTitle()));
        assertEquals(7, onEdt(() -> find(editorWindow().getContentPane(), MSketchPane.class, p -> true)
                .getMol().getAtomCount()));
    }

    /**
     * Opens the list's popup at x and y = 20 and clicks the named item.
     */
    private static void listPopup(StructureListView list, int x, String item) throws Exception {
        onEdt(() -> button(popup(list, x, 20), item).doClick());
    }

    /**
     * Gives the column names in model order, for checks made without a view.
     */
    private static List<String> names(StructureTableModel model) {
        return model.getColumns().stream().map(c -> c.getName()).toList();
    }
}

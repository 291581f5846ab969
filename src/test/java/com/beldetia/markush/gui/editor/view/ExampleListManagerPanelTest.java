/*
 * Drives ExampleListManagerPanel against a MarkushEditorModel shown in a frame. It adds an empty
 * list through the add button's popup and the name dialog, imports a SMILES file through a file
 * chooser, and renames, shows and removes lists from row popups, checking the model after each
 * step. Each dialog is answered by a handler registered before the action that opens it.
 */
package com.beldetia.markush.gui.editor.view;

import static com.beldetia.markush.gui.SwingTestSupport.button;
import static com.beldetia.markush.gui.SwingTestSupport.find;
import static com.beldetia.markush.gui.SwingTestSupport.onEdt;
import static com.beldetia.markush.gui.SwingTestSupport.popup;
import static com.beldetia.markush.gui.SwingTestSupport.whenWindowShows;
import static org.junit.jupiter.api.Assertions.assertEquals;


import com.beldetia.markush.gui.SwingTestSupport;
import com.beldetia.markush.gui.editor.model.MarkushEditorModel;
import com.beldetia.markush.gui.structures.model.StructureTableModel;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Example lists managed through the side panel. */
class ExampleListManagerPanelTest {

    private JFrame frame;

    @AfterEach
    void close() throws Exception {
        onEdt(() -> frame.dispose());
    }

    /**
     * Opens the list's context menu five pixels inside the given row's cell.
     */
    private static JPopupMenu rowPopup(JList<?> list, int row) {
        Rectangle r = list.getCellBounds(row, row);
        return popup(list, r.x + 5, r.y + 5);
    }

    @Test
    void addImportRenameRemoveAndShowExampleLists(@TempDir Path dir) throws Exception {
        MarkushEditorModel model = new MarkushEditorModel(SwingTestSupport.editableModel(SwingTestSupport.phenylMarkush()));
        // Collects the current list index each time the panel's show action runs.
        List<Integer> shown = new ArrayList<>();
        ExampleListManagerPanel panel = onEdt(() -> {
            ExampleListManagerPanel p = new ExampleListManagerPanel();
            p.setMarkushEditorModel(model);
            p.setShowCurrentListAction(() -> shown.add(model.getCurrentExampleListIndex().getAsInt()));
            frame = new JFrame();
            frame.add(p);
            frame.setSize(400, 400);
            frame.setVisible(true);
            return p;
        });

        // "Add Example List" -> "Empty List..." -> name dialog.
        whenWindowShows(JDialog.class::isInstance, dialog -> button(dialog, "Add").doClick());
        onEdt(() -> {
            JButton add = find(panel, JButton.class, b -> "Add Example List".equals(b.getText()));
            // The add button opens its menu on a mouse click, so a MOUSE_CLICKED event is
            // dispatched at (5, 5). The open popup is then taken as the first element of the menu
            // selection path.
            add.dispatchEvent(new MouseEvent(add, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            // Clears the menu selection before the item is clicked programmatically.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            button(menu, "Empty List...").doClick();
        });
        // The name dialog is accepted with its default text, giving a list named "Examples".
        assertEquals("Examples", model.getExampleList(0).getName());
        JList<?> list = find(panel, JList.class, l -> true);

        // "Import from File(s)..." makes one list per file, named after it.
        SwingTestSupport.FileSelectorDirectory.use(dir.toFile());
        File file = dir.resolve("series.smiles").toFile();
        // Three SMILES lines, which become three table rows.
        java.nio.file.Files.writeString(file.toPath(), "Cc1ccccc1\nClc1ccccc1\nCCc1ccccc1\n");
        whenWindowShows(JDialog.class::isInstance, dialog -> {
            JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
            chooser.setSelectedFiles(new File[] {file});
            chooser.approveSelection();
        });
        onEdt(() -> button(rowPopup(list, 0), "Import from File(s)...").doClick());
        assertEquals(2, model.getExampleListCount());
        // The list is named after the file without its extension: "series.smiles" gives "series".
        assertEquals("series", model.getExampleList(1).getName());
        StructureTableModel series = model.getExampleList(1).getTableModel();
        assertEquals(3, series.size());

        whenWindowShows(JDialog.class::isInstance, dialog -> {
            find(dialog, JTextField.class, t -> true).setText("Series A");
            button(dialog, "Rename").doClick();
        });
        onEdt(() -> button(rowPopup(list, 1), "Rename...").doClick());
        assertEquals("Series A", model.getExampleList(1).getName());

        onEdt(() -> button(rowPopup(list, 1), "Show Structures").doClick());
        // The show action ran with list 1 current, so exactly one index, 1, was recorded.
        assertEquals(List.of(1), shown);

        whenWindowShows(JDialog.class::isInstance, dialog -> button(dialog, "Yes").doClick());
        // Removing row 0 ("Examples") after the Yes confirmation leaves "Series A" at index 0.
        onEdt(() -> button(rowPopup(list, 0), "Remove").doClick());
        assertEquals(1, model.getExampleListCount());
        assertEquals("Series A", model.getExampleList(0).getName());
        // The panel's JList follows the model and now shows one row.
        assertEquals(1, onEdt(() -> list.getModel().getSize()));
    }
}

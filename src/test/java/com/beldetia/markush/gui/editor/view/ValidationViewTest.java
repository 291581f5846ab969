package com.beldetia.markush.gui.editor.view;

import static com.beldetia.markush.gui.SwingTestSupport.find;
import static com.beldetia.markush.gui.SwingTestSupport.markush;
import static com.beldetia.markush.gui.SwingTestSupport.mol;
import static com.beldetia.markush.gui.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.beldetia.markush.gui.SwingTestSupport;
import com.beldetia.markush.gui.editor.model.MarkushEditorModel;
import com.beldetia.markush.gui.structures.view.StructureTableView;

import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The validation side panel switching between the example lists of a Markush editor model. */
class ValidationViewTest {

    private JFrame frame;

    @AfterEach
    void close() throws Exception {
        onEdt(() -> frame.dispose());
    }

    private static StructureTableView shownTable(ValidationView view) {
        List<StructureTableView> shown = find(view, StructureTableView.class).stream()
                .filter(StructureTableView::isShowing).toList();
        return shown.size() == 1 ? shown.get(0) : null;
    }

    private static String shownLabel(ValidationView view) {
        return find(view, JLabel.class).stream().filter(JLabel::isShowing).map(JLabel::getText)
                .filter(t -> t.startsWith("No ")).findFirst().orElse(null);
    }

    @Test
    void searchBoxSwitchesListsAndTheToolbarActsOnTheShownOne() throws Exception {
        MarkushEditorModel model = new MarkushEditorModel(SwingTestSupport.editableModel(markush()));
        ValidationView view = onEdt(ValidationView::new);
        frame = SwingTestSupport.show(view);
        assertEquals("No Markush files opened.", onEdt(() -> shownLabel(view)));

        onEdt(() -> view.setMarkushEditorModel(model));
        assertEquals("No example lists in the model.", onEdt(() -> shownLabel(view)));
        onEdt(() -> {
            model.addExampleList("A", List.of(mol("Clc1ccc(N)cc1"), mol("Brc1ccc(N)cc1")));
            model.addExampleList("B", List.of(mol("c1ccccc1")));
        });
        JComboBox<?> box = onEdt(() -> find(view, JComboBox.class, c -> true));
        assertEquals("B", onEdt(box::getSelectedItem));
        assertSame(model.getExampleList(1).getTableModel(), onEdt(() -> shownTable(view).getModel()));

        // Picking "A" in the search box selects that list in the model and shows its table.
        onEdt(() -> box.setSelectedItem("A"));
        assertEquals(0, model.getCurrentExampleListIndex().getAsInt());
        StructureTableView tableA = onEdt(() -> shownTable(view));
        assertSame(model.getExampleList(0).getTableModel(), tableA.getModel());

        // The toolbar removes the selected row of the shown list only.
        AbstractButton remove = onEdt(() -> find(view, AbstractButton.class,
                b -> "Remove selected row(s)".equals(b.getToolTipText())));
        onEdt(() -> {
            tableA.setRowSelectionInterval(0, 0);
            remove.doClick();
        });
        assertEquals(1, model.getExampleList(0).getTableModel().size());
        assertEquals(1, model.getExampleList(1).getTableModel().size());

        // Renaming keeps the table view; removing "A" shows "B"; removing all shows the hint.
        onEdt(() -> model.renameExampleList(0, "A2"));
        assertEquals("A2", onEdt(box::getSelectedItem));
        assertSame(tableA, onEdt(() -> shownTable(view)));
        onEdt(() -> model.removeExampleList(0));
        assertEquals(List.of("B"), onEdt(() -> List.of(box.getItemAt(0))));
        assertSame(model.getExampleList(0).getTableModel(), onEdt(() -> shownTable(view).getModel()));
        onEdt(() -> model.removeExampleList(0));
        assertEquals("No example lists in the model.", onEdt(() -> shownLabel(view)));
        assertEquals(false, onEdt(remove::isEnabled));
    }
}

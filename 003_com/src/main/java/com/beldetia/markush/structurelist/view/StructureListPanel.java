/*
 * Wraps a StructureListView in a CombinedHorizontalScrollPane, with a StructureListStatusPanel as
 * the status area, sized by that panel's PANEL_WIDTH. The empty-list hint mentions drag-and-drop
 * only when supportsDragAndDrop is true.
 */
package com.beldetia.markush.structurelist.view;

import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.view.CombinedHorizontalScrollPane;

import java.awt.BorderLayout;

public class StructureListPanel extends CombinedHorizontalScrollPane {

    private static final String EMPTY_LIST_HINT = "Add exemplified structures here to have them validated against the Markush structure.";
    private static final String EMPTY_LIST_HINT_DND = "Drag-and-drop or add exemplified structures here to have them validated against the Markush structure.";

    private final StructureListView listView;

    public StructureListPanel(StructureTableModel tableModel, boolean supportsDragAndDrop) {
        super(new StructureListView(tableModel), StructureListStatusPanel.PANEL_WIDTH);
        // The view is created inside the super call, so it is read back from getMainView to keep a
        // typed reference.
        listView = (StructureListView) getMainView();
        listView.setEmptyListHint(supportsDragAndDrop ? EMPTY_LIST_HINT_DND : EMPTY_LIST_HINT);
        statusPanel.setLayout(new BorderLayout());
        statusPanel.add(new StructureListStatusPanel(listView), BorderLayout.CENTER);
    }

    public StructureListView getView() {
        return listView;
    }
}

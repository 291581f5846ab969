/*
 * Horizontal scroll pane that wraps a StructureListView for the given model. It places a
 * StructureListStatusPanel bound to that same view in the status area, whose width is PANEL_WIDTH.
 * The empty-list hint mentions drag-and-drop only when supportsDragAndDrop is true.
 */
package com.beldetia.markush.gui.structures.view;

import com.beldetia.markush.gui.common.view.CombinedHorizontalScrollPane;
import com.beldetia.markush.gui.structures.model.StructureTableModel;

import java.awt.BorderLayout;

public class StructureListPanel extends CombinedHorizontalScrollPane {
  private static final String EMPTY_LIST_HINT =
      "Add exemplified structures here to have them validated against the Markush structure.";
  private static final String EMPTY_LIST_HINT_DND =
      "Drag-and-drop or add exemplified structures here to have them validated against the Markush structure.";

  private final StructureListView listView;

  public StructureListPanel(StructureTableModel tableModel, boolean supportsDragAndDrop) {
    super(new StructureListView(tableModel), StructureListStatusPanel.PANEL_WIDTH);

    // Cast back to the StructureListView type created in the super call, so the hint can be set
    // and the view exposed.
    this.listView = (StructureListView) getMainView();

    listView.setEmptyListHint(supportsDragAndDrop ? EMPTY_LIST_HINT_DND : EMPTY_LIST_HINT);

    statusPanel.setLayout(new BorderLayout());
    statusPanel.add(new StructureListStatusPanel(listView), BorderLayout.CENTER);
  }

  public StructureListView getView() {
    return listView;
  }
}

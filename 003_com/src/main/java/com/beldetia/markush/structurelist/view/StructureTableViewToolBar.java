/*
 * Swing toolbar that sends row insert, row delete, column insert and export clicks to a
 * StructureTableView, plus an extract button whose handler is supplied later. setTableView moves
 * one shared model listener from the old view's model to the new one and recomputes every button's
 * enabled state. The listener keeps export enabled only while the model has rows. Extract is
 * enabled only once setExtractorAction has run and a view is set.
 */
package com.beldetia.markush.structurelist.view;

import com.beldetia.markush.structurelist.model.events.StructureTableModelListener;
import com.beldetia.markush.view.AbstractToolBar;

import java.awt.event.ActionListener;

import javax.swing.JButton;

public class StructureTableViewToolBar extends AbstractToolBar {

    private final JButton rowInsertButton = createButton("tables/table_row_insert24.png", "Add new row...");
    private final JButton rowDeleteButton = createButton("tables/table_row_delete24.png", "Remove selected row(s)");

    private final JButton columnInsertButton =  createButton("tables/table_column_insert24.png", "Create new column...");

    protected final JButton extractButton =  createButton("chemcurator/extract_structures24.png", "Extract structures from the document...");
    private final JButton exportButton = createButton("common/saveas24.png", "Export structures...");

    /**
     * Set by setExtractorAction and never cleared.
     */
    private boolean hasExtractor = false;
    private StructureTableView tableView = null;

    /**
     * Held in a field so that setTableView can later remove this very instance from the old model.
     */
    private final StructureTableModelListener listener =
        e -> updateExportButtonEnabledStatus();

    protected StructureTableViewToolBar(StructureTableView tableView) {
        super(false);
        initButtons();
        addActionHandlers();
        extractButton.setEnabled(false);
        setTableView(tableView);
    }

    private void initButtons() {
        add(rowInsertButton);
        add(rowDeleteButton);
        add(createSeparator());
        add(columnInsertButton);
        add(createSeparator());
        add(extractButton);
        add(exportButton);
    }

    private void addActionHandlers() {
        // Each handler reads the tableView field at click time, so it acts on whichever view is
        // current.
        rowInsertButton.addActionListener(
            e -> tableView.addNewRow());
        rowDeleteButton.addActionListener(
            e -> tableView.deleteSelectedRows());
        columnInsertButton.addActionListener(
            e -> {
                    final NewColumnDialog dialog = new NewColumnDialog(tableView.getParent(), tableView);
                    dialog.setVisible(true);
                });
        exportButton.addActionListener(
            e -> tableView.exportStructures());
    }

    protected void setTableView(StructureTableView tableView) {
        // Detached before switching so the old model no longer toggles this toolbar's export
        // button.
        if (this.tableView != null) {
            this.tableView.getModel().removeListener(listener);
        }
        this.tableView = tableView;
        if (this.tableView != null) {
            this.tableView.getModel().addListener(listener);
        }
        rowInsertButton.setEnabled(tableView != null);
        rowDeleteButton.setEnabled(tableView != null);
        columnInsertButton.setEnabled(tableView != null);
        updateExportButtonEnabledStatus();
        updateExtractButtonEnabledStatus();
    }

    private void updateExportButtonEnabledStatus() {
        // Example: an empty model (size 0) leaves export disabled; once the model notifies the
        // listener after a row is added, size 1 enables it.
        exportButton.setEnabled(tableView != null && tableView.getModel().size() > 0);
    }

    private void updateExtractButtonEnabledStatus() {
        extractButton.setEnabled(tableView != null && hasExtractor);
    }

    void setExtractorAction(ActionListener extractAction) {
        // Adds rather than replaces, so calling this twice leaves both handlers attached.
        extractButton.addActionListener(extractAction);
        hasExtractor = true;
        updateExtractButtonEnabledStatus();
    }
}

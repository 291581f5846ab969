/*
 * Builds the toolbar that drives a structure table view, with buttons to insert and delete rows,
 * create a column, extract structures and export them. Each button handler calls into whichever
 * view is currently attached. setTableView moves the model listener from the old view's model to
 * the new one, so export availability follows the current model's size. Extraction stays disabled
 * until an extract action arrives through setExtractorAction and a view is also attached.
 */
package com.beldetia.markush.gui.structures.view;

import com.beldetia.markush.gui.common.view.AbstractToolBar;
import com.beldetia.markush.gui.structures.model.events.StructureTableModelListener;

import java.awt.event.ActionListener;

import javax.swing.JButton;

public class StructureTableViewToolBar extends AbstractToolBar {

    /*
     * Components
     */
    private final JButton rowInsertButton = createButton("tables/table_row_insert24.png", "Add new row...");
    private final JButton rowDeleteButton = createButton("tables/table_row_delete24.png", "Remove selected row(s)");

    private final JButton columnInsertButton = createButton("tables/table_column_insert24.png", "Create new column...");

    protected final JButton extractButton = createButton("chemcurator/extract_structures24.png",
            "Extract structures from the document...");

    private final JButton exportButton = createButton("common/saveas24.png", "Export structures...");

    /*
     * Objects
     */
    private boolean hasExtractor = false;
    private StructureTableView tableView = null;

    /**
     * Re-evaluates the export button on every model event, so export turns on once the model holds
     * at least one structure and turns off again when it empties.
     */
    private final StructureTableModelListener listener = e ->
            updateExportButtonEnabledStatus();

    /*
     * Constructor
     */
    protected StructureTableViewToolBar(StructureTableView tableView) {
        super(false);
        initButtons();
        addActionHandlers();

        // Disabled up front; setTableView below recomputes it from hasExtractor, which is still
        // false here, so it stays off until an extract action is registered.
        extractButton.setEnabled(false);

        setTableView(tableView);
    }

    /*
     * Initialization methods
     */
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
        rowInsertButton.addActionListener(e -> tableView.addNewRow());

        rowDeleteButton.addActionListener(e -> tableView.deleteSelectedRows());

        columnInsertButton.addActionListener(e -> {
            // A new dialog is built on each click, placed over the view's parent container and
            // given the view to add the column to.
            final NewColumnDialog dialog = new NewColumnDialog(tableView.getParent(), tableView);
            dialog.setVisible(true);
        });

        exportButton.addActionListener(e -> {
            tableView.exportStructures();
        });
    }

    /*
     * Methods
     */
    protected void setTableView(final StructureTableView tableView) {
        // Detaching from the previous model first stops an old model from still toggling this
        // toolbar's export button after the view is replaced.
        if (this.tableView != null) {
            this.tableView.getModel().removeListener(listener);
        }
        this.tableView = tableView;
        if (this.tableView != null) {
            this.tableView.getModel().addListener(listener);
        }

        // With no view attached the row and column buttons are disabled, since their handlers call
        // methods on tableView.
        rowInsertButton.setEnabled(tableView != null);
        rowDeleteButton.setEnabled(tableView != null);
        columnInsertButton.setEnabled(tableView != null);

        updateExportButtonEnabledStatus();
        updateExtractButtonEnabledStatus();
    }

    private void updateExportButtonEnabledStatus() {
        exportButton.setEnabled(tableView != null && tableView.getModel().size() > 0);
    }

    private void updateExtractButtonEnabledStatus() {
        extractButton.setEnabled(tableView != null && hasExtractor);
    }

    /*
     * Setters
     */
    void setExtractorAction(final ActionListener extractAction) {
        // Registering the action marks an extractor as present, but the button is enabled only
        // when a view is attached as well.
        extractButton.addActionListener(extractAction);
        hasExtractor = true;
        updateExtractButtonEnabledStatus();
    }
}

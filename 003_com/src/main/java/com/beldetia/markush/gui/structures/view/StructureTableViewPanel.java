/*
 * Puts a StructureTableView over the given model into a borderless scroll pane, with the view's
 * toolbar above it only when the model is editable. The model's selection is read first and
 * applied again once the view exists and validation has run, and the view then scrolls to the
 * lowest selected row.
 */
package com.beldetia.markush.gui.structures.view;

import com.beldetia.markush.gui.structures.model.StructureTableModel;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class StructureTableViewPanel extends JPanel {

    private final StructureTableView tableView;
    private final StructureTableViewToolBar toolBar;
    
    public StructureTableViewPanel(final StructureTableModel dataModel) {
        // Read before the view is built and validation runs, and applied again at the end of the
        // constructor.
        final List<Integer> selectedIndices = dataModel.getSelectedIndices();
        
        tableView = new StructureTableView(dataModel);
        // The panel serves as the parent for dialogs opened from the table.
        tableView.setDialogParent(this);
        
        dataModel.updateValidation();
        
        // The toolbar is always created, so setExtractorAction works even when the toolbar is not
        // shown.
        toolBar = new StructureTableViewToolBar(tableView);
        
        final JScrollPane scrollPane = new JScrollPane(tableView);
        scrollPane.setBorder(null);
        
        setLayout(new BorderLayout());
        add(scrollPane , BorderLayout.CENTER);
        if (tableView.getModel().isEditable()) {
            add(toolBar, BorderLayout.NORTH);
        }
        
        if (!selectedIndices.isEmpty()) {
            dataModel.setSelectedIndices(selectedIndices);
            // Scrolls to the lowest selected row, for example row 2 for the selection [7, 2, 5].
            final int min = Collections.min(selectedIndices);
            tableView.scrollRowToVisible(min);
        }
    }

    public void setExtractorAction(final ActionListener extractAction) {
        toolBar.setExtractorAction(extractAction);
    }

    @Override
    public void requestFocus() {
        tableView.requestFocus();
    }

    public StructureTableView getTableView() {
        return tableView;
    }

}

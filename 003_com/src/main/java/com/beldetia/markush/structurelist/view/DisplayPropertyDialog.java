/*
 * Lets the user pick which non-fixed table column, if any, the model uses as the structures'
 * display id. The combo box lists "<None>" first, then the model's non-fixed column names in
 * column order, with the current display id column preselected. OK writes the choice to the model,
 * sending null for "<None>". Cancel only closes the dialog.
 */
package com.beldetia.markush.structurelist.view;

import com.beldetia.markush.structurelist.model.ColumnDescriptor;
import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.view.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DisplayPropertyDialog extends AbstractDialog {

    private static final int LABEL_WIDTH = 100;
    private static final int COMBO_BOX_WIDTH = 200;

    private final StructureTableModel tableModel;
    private final JComboBox<String> propertyName;

    DisplayPropertyDialog(Component dialogParent, StructureTableModel tableModel) {
        super("Select Property To Display", "Select", "Cancel", true);
        this.tableModel = tableModel;

        List<String> propertyNameOptions = new ArrayList<>();
        // "<None>" is always item 0, and onOK relies on that position rather than on the text.
        propertyNameOptions.add("<None>");
        tableModel.getColumns().stream()
            .map(ColumnDescriptor::getName)
            .filter(name -> !tableModel.isFixedColumn(name))
            .forEachOrdered(propertyNameOptions::add);

        JPanel inputPane = new JPanel();
        inputPane.setLayout(new BoxLayout(inputPane, BoxLayout.X_AXIS));
        JLabel label = new JLabel("Property:");
        // Only the width is fixed; the height stays the label's own preferred height.
        label.setPreferredSize(new Dimension(LABEL_WIDTH, (int) label.getPreferredSize().getHeight()));
        inputPane.add(label);
        inputPane.add(Box.createHorizontalStrut(10));

        propertyName = new JComboBox<>(propertyNameOptions.toArray(new String[0]));
        propertyName.setPreferredSize(new Dimension(COMBO_BOX_WIDTH, (int) propertyName.getPreferredSize().getHeight()));
        inputPane.add(propertyName);
        contentPane.add(inputPane, BorderLayout.CENTER);
        
        pack();
        setLocationRelativeTo(dialogParent);

        // When a display id column is set it is preselected; otherwise "<None>", the first item,
        // stays selected.
        if (tableModel.getDisplayIdColumnName().isPresent()) {
            propertyName.setSelectedItem(tableModel.getDisplayIdColumnName().get());
        }
    }

    @Override
    protected void onOK() {
        // Index 0 ("<None>") is passed on as null. Any other index passes its column name; for
        // example, choosing "Name" stores "Name".
        String idColumn = propertyName.getSelectedIndex() == 0
                ? null : (String) propertyName.getSelectedItem();
        tableModel.setDisplayIdColumnName(idColumn);
        dispose();
    }

    @Override
    protected void onCancel() {
        dispose();
    }

}

/*
 * Modal dialog with a combo box that chooses which column the table model shows as the structure
 * identifier. The options are the model's non-fixed column names, headed by a "<None>" entry. The
 * current choice is preselected when the model has one. Select writes the choice back to the
 * model, and Cancel closes without changing anything.
 */
package com.beldetia.markush.gui.structures.view;

import com.beldetia.markush.gui.common.view.AbstractDialog;
import com.beldetia.markush.gui.structures.model.ColumnDescriptor;
import com.beldetia.markush.gui.structures.model.StructureTableModel;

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

  DisplayPropertyDialog(Component dialogParent,
                        StructureTableModel tableModel) {
    super("Select Property To Display", "Select", "Cancel", true);
    this.tableModel = tableModel;
    // "<None>" is kept at index 0; onOK relies on that position to map this choice to null.
    List<String> propertyNameOptions = new ArrayList<>();
    propertyNameOptions.add("<None>");
    tableModel.getColumns().stream()
        .map(ColumnDescriptor::getName)
        .filter(name -> !tableModel.isFixedColumn(name))
        .forEachOrdered(propertyNameOptions::add);

    JPanel inputPane = new JPanel();
    inputPane.setLayout(new BoxLayout(inputPane, BoxLayout.X_AXIS));
    JLabel label = new JLabel("Property:");
    // Only the width is fixed; the label keeps its own preferred height.
    label.setPreferredSize(new Dimension(LABEL_WIDTH,
                                         (int)label.getPreferredSize().getHeight()));
    inputPane.add(label);
    inputPane.add(Box.createHorizontalStrut(10));
    propertyName = new JComboBox<>(propertyNameOptions.toArray(new String[0]));
    propertyName.setPreferredSize(new Dimension(COMBO_BOX_WIDTH,
                                                (int)propertyName.getPreferredSize().getHeight()));
    inputPane.add(propertyName);
    contentPane.add(inputPane, BorderLayout.CENTER);

    pack();
    setLocationRelativeTo(dialogParent);

    // Runs after pack, so the preselection does not affect the layout. If the stored name is not
    // among the options, setSelectedItem on this non-editable combo box leaves the selection on
    // "<None>".
    if (tableModel.getDisplayIdColumnName().isPresent()) {
      propertyName.setSelectedItem(tableModel.getDisplayIdColumnName().get());
    }
  }

  @Override
  protected void onOK() {
    // The check uses the index rather than the text, so only the first entry clears the setting;
    // null tells the model to show no property.
    String idColumn =
        propertyName.getSelectedIndex() == 0 ? null :
            (String)propertyName.getSelectedItem();
    tableModel.setDisplayIdColumnName(idColumn);
    dispose();
  }

  @Override
  protected void onCancel() {
    dispose();
  }
}

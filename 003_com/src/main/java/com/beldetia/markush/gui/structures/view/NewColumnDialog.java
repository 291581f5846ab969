/*
 * Dialog for adding a column to the structure table, with a name field and a type combo box that
 * shows an icon for each type. verify turns the result of ColumnNameVerifier into an error
 * message, or into an empty Optional when the name is valid. onSuccess adds a column with the
 * entered name and the type chosen in the combo box.
 */
package com.beldetia.markush.gui.structures.view;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.common.view.ComboBoxWithIconsRenderer;
import com.beldetia.markush.gui.common.view.VerifiedInputDialog;
import com.beldetia.markush.gui.structures.model.ColumnType;
import com.beldetia.markush.gui.structures.model.StructureTableModel;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;

public class NewColumnDialog extends VerifiedInputDialog {
  /**
   * COLUMN_TYPES and COLUMN_TYPE_ICON_NAMES are parallel arrays: the type at position i uses the
   * icon at position i, so "Decimal" pairs with "fields/field_float16.png".
   */
  private static final String[] COLUMN_TYPES =
      new String[]{"String", "Integer", "Decimal", "Boolean"};
  private static final String[] COLUMN_TYPE_ICON_NAMES =
      new String[]{"fields/field_text16.png", "fields/field_integer16.png",
          "fields/field_float16.png", "fields/field_boolean16.png"};
  private final static Map<String, ImageIcon>
      COLUMN_TYPE_ICONS = new HashMap<>();

  static {
    // Builds the map from type name to icon that ComboBoxWithIconsRenderer receives.
    for (int i = 0; i < COLUMN_TYPES.length; i++) {
      COLUMN_TYPE_ICONS.put(COLUMN_TYPES[i],
                            Icons.getIcon(COLUMN_TYPE_ICON_NAMES[i]));
    }
  }

  private final StructureTableModel tableModel;
  private final JComboBox<String> columnType =
      new JComboBox<>(COLUMN_TYPES);

  NewColumnDialog(Component dialogParent,
                  StructureTableView tableView) {
    super("Create Column", "Create");
    tableModel = tableView.getModel();
    // OK starts disabled, before verify has checked any name.
    buttonOK.setEnabled(false);

    columnType.setRenderer(new ComboBoxWithIconsRenderer(COLUMN_TYPE_ICONS));

    addInputComponent("Column name:", textInput, true);
    mainPanel.add(Box.createVerticalStrut(10));
    addInputComponent("Column type:", columnType, true);

    pack();
    setLocationRelativeTo(dialogParent);
  }

  @Override
  protected Optional<String> verify(String text) {
    // VALID maps to an empty Optional and any other result to its message; for example, a
    // duplicate name yields "Column name is already in use".
    ColumnNameVerifier.VerificationResult result =
        ColumnNameVerifier.verify(text, tableModel);

    return result == ColumnNameVerifier.VerificationResult.VALID ?
           Optional.empty() :
           Optional.of(result.toString());
  }

  @Override
  protected void onSuccess(String text) {
    // The selected item is always one of the COLUMN_TYPES strings, which ColumnType.fromString
    // turns into the model's column type.
    String colTypeStr = (String)columnType.getSelectedItem();
    tableModel.addColumn(text, ColumnType.fromString(colTypeStr));
  }
}

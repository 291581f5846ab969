/*
 * Asks for a name and a type for a new property column and adds that column to the structure table
 * model. verify turns ColumnNameVerifier's result into an optional error message, where empty
 * means the name is accepted. onSuccess converts the selected type string with
 * ColumnType.fromString and calls addColumn.
 */
package com.beldetia.markush.structurelist.view;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.util.VerifiedInputDialog;
import com.beldetia.markush.structurelist.model.ColumnType;
import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.view.ComboBoxWithIconsRenderer;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;

/** Dialog for creating a new property column */
public class NewColumnDialog extends VerifiedInputDialog {

    /**
     * Parallel arrays: entry i of COLUMN_TYPES pairs with entry i of COLUMN_TYPE_ICON_NAMES, so
     * both must keep the same length and order.
     */
    private static final String[] COLUMN_TYPES = { "String", "Integer", "Decimal", "Boolean" };
    private static final String[] COLUMN_TYPE_ICON_NAMES = { "fields/field_text16.png", "fields/field_integer16.png", "fields/field_float16.png", "fields/field_boolean16.png" };
    /**
     * Filled once by the static block below, keyed by type name, for the combo box renderer.
     */
    private static final Map<String, ImageIcon> COLUMN_TYPE_ICONS = new HashMap<>();
    static {
        for (int i = 0; i < COLUMN_TYPES.length; i++) {
            COLUMN_TYPE_ICONS.put(COLUMN_TYPES[i], Icons.getIcon(COLUMN_TYPE_ICON_NAMES[i]));
        }
    }

    private final StructureTableModel tableModel;
    private final JComboBox<String> columnType = new JComboBox<>(COLUMN_TYPES);
    
    NewColumnDialog(Component dialogParent, StructureTableView tableView) {
        super("Create Column", "Create");
        this.tableModel = tableView.getModel();
        
        // Create starts disabled; an empty name would in any case verify as EMPTY_NAME.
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
        ColumnNameVerifier.VerificationResult result = ColumnNameVerifier.verify(text, tableModel);
        // VALID maps to an empty Optional. Any other result yields its message; for example, an
        // existing name gives "Column name is already in use".
        return result == ColumnNameVerifier.VerificationResult.VALID ? Optional.empty() : Optional.of(result.toString());
    }
    
    @Override
    protected void onSuccess(String text) {
        String colTypeStr = (String) columnType.getSelectedItem();
        tableModel.addColumn(text, ColumnType.fromString(colTypeStr));
    }
    
    
}

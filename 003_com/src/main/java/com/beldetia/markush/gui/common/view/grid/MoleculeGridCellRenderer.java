/*
 * Draws each grid cell as a molecule picture with a small bold, centered caption above it that
 * gives the cell's 1-based position. One panel serves every cell. Each call sets it up again and
 * returns the same instance. The caption number comes from the model's mapping of row and column
 * to a list index.
 */
package com.beldetia.markush.gui.common.view.grid;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.common.view.MoleculeDisplayComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class MoleculeGridCellRenderer extends JPanel implements TableCellRenderer {

    private final MoleculeDisplayComponent molPanel = new MoleculeDisplayComponent();
    private final JLabel label = new JLabel();
    private final MoleculeGridModel dataModel;


    public MoleculeGridCellRenderer(MoleculeGridModel dataModel) {
        this.dataModel = dataModel;

        label.setFont(label.getFont().deriveFont(Font.BOLD, 10f));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        setLayout(new BorderLayout());
        add(label, BorderLayout.NORTH);
        add(molPanel, BorderLayout.CENTER);
    }


    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The value is null for empty cells after the last molecule. These get the plain table
        // background and a blank caption, even when they are selected.
        molPanel.setMolecule((Molecule) value);
        if (value == null) {
            molPanel.setBackground(table.getBackground());
            label.setText(" ");
        } else {
            molPanel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            // With 5 columns, row 1 column 2 maps to index 7 and shows "8".
            label.setText(String.valueOf(dataModel.getCellIndex(row, column) + 1));
        }
        return this;
    }
}

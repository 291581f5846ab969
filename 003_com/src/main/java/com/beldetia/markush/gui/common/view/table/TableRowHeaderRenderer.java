package com.beldetia.markush.gui.common.view.table;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a cell like a header cell, for columns that label the rows, such as row numbers. The
 * header colors and border of the look and feel are used, and the selection is shown in bold.
 */
public class TableRowHeaderRenderer extends DefaultTableCellRenderer {

    public TableRowHeaderRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        // Selection and focus colors of the table are not used: the cell always looks like the
        // header. Only the font marks a selected row.
        super.getTableCellRendererComponent(table, value, false, false, row, column);
        setBackground(UIManager.getColor("TableHeader.background"));
        setForeground(UIManager.getColor("TableHeader.foreground"));
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        setFont(isSelected ? table.getFont().deriveFont(Font.BOLD) : table.getFont());
        return this;
    }
}

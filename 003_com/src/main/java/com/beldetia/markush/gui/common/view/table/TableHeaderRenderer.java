package com.beldetia.markush.gui.common.view.table;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer that centers the column names and shows each name as a tooltip, so a name cut
 * off by a narrow column can still be read. Painting, including the sort arrows, is left to the
 * header renderer the table had when this one was created.
 */
public class TableHeaderRenderer implements TableCellRenderer {

    private final TableCellRenderer lookAndFeelRenderer;

    public TableHeaderRenderer(JTable table) {
        lookAndFeelRenderer = table.getTableHeader().getDefaultRenderer();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        final Component component = lookAndFeelRenderer.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);
        if (component instanceof JLabel) {
            final JLabel label = (JLabel) component;
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setToolTipText(value != null ? value.toString() : null);
        }
        return component;
    }
}

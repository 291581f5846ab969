/*
 * Draws table cells through a MultilineLabel rather than through the renderer itself. Each call
 * first lets DefaultTableCellRenderer set itself up as usual for the value, selection and focus.
 * The resulting font, colors, border and text are then copied onto the label, and the label is
 * returned. Cells thus look like standard ones while the label's UI draws the text.
 */
package com.beldetia.markush.gui.common.view.multiline;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class MultilineStringCellRenderer extends DefaultTableCellRenderer {

    private final MultilineLabel label = new MultilineLabel();


    public MultilineStringCellRenderer(Icon icon, int horizontalAlignment) {
        this(horizontalAlignment);
        label.setIcon(icon);
    }


    public MultilineStringCellRenderer(int horizontalAlignment) {
        super();
        // Made opaque so the copied background is painted, since a JLabel is not opaque by
        // default.
        label.setOpaque(true);
        label.setHorizontalAlignment(horizontalAlignment);
    }


    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column
        );
        label.setFont(getFont());
        label.setForeground(getForeground());
        label.setBackground(getBackground());
        label.setBorder(getBorder());
        label.setText(getText());

        return label;
    }
}

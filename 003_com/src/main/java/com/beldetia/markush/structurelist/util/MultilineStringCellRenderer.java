/*
 * Renders JTable cells through one shared MultiLineLabel. The inherited renderer first configures
 * itself for the cell. Its font, colours, border and text are then copied onto the label, which is
 * returned in place of the renderer itself.
 */
package com.beldetia.markush.structurelist.util;

import com.beldetia.markush.view.multiline.MultiLineLabel;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A {@link DefaultTableCellRenderer} which renders multiline cells if necessary. It uses the {@link MultiLineLabel}
 * component to render a cell in the table.
 */
public class MultilineStringCellRenderer extends DefaultTableCellRenderer {

    private final MultiLineLabel label = new MultiLineLabel();

    /**
     * The icon is set only here and never reset per cell, so every cell shows it.
     */
    public MultilineStringCellRenderer(Icon icon, int horizontalAlignment) {
        this(horizontalAlignment);
        label.setIcon(icon);
    }

    public MultilineStringCellRenderer(int horizontalAlignment) {
        // Opaque so that the background copied in for each cell is actually painted.
        label.setOpaque(true);
        label.setHorizontalAlignment(horizontalAlignment);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                                                   int column) {
        // The superclass call applies the selection colours, the focus border and the value's text
        // to this renderer, and those are read back below, so it must come first.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        label.setFont(getFont());
        label.setForeground(getForeground());
        label.setBackground(getBackground());
        label.setBorder(getBorder());
        label.setText(getText());
        return label;
    }
}

package com.beldetia.markush.gui.common.view;

import java.awt.Component;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Combo box renderer that shows each item with the icon mapped to it. Items without an icon are
 * shown as text only.
 */
public class ComboBoxWithIconsRenderer extends DefaultListCellRenderer {

    private final Map<String, ImageIcon> icons;

    public ComboBoxWithIconsRenderer(Map<String, ImageIcon> icons) {
        this.icons = icons;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setIcon(icons.get(value));
        return this;
    }
}

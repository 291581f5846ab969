/*
 * Lays out and paints a multiline label. paint and getPreferredSize both split the text at line
 * breaks the same way, reserve the icon's width plus the icon-text gap before the text, and stack
 * the lines one font height apart. The class holds no instance fields, so one shared instance can
 * serve any number of labels.
 */
package com.beldetia.markush.gui.common.view.multiline;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Paints a {@link MultilineLabel}: one line of text for each line of its text, placed by the label's own text
 * alignments, after its icon.
 */
class MultilineLabelUI extends BasicLabelUI {

    static final MultilineLabelUI labelUI = new MultilineLabelUI();

    @Override
    public void paint(Graphics g, JComponent c) {
        MultilineLabel label = (MultilineLabel) c;
        String[] lines = getLines(label);
        FontMetrics metrics = g.getFontMetrics(label.getFont());
        Insets insets = label.getInsets();
        int left = insets.left;
        int width = label.getWidth() - insets.left - insets.right;
        int height = label.getHeight() - insets.top - insets.bottom;
        if (label.getIcon() != null) {
            // The icon is centered vertically inside the insets; an inner height of 60 and a
            // 16-pixel icon put it 22 pixels below the top inset.
            int iconY = insets.top + (height - label.getIcon().getIconHeight()) / 2;
            label.getIcon().paintIcon(label, g, left, iconY);
            left += label.getIcon().getIconWidth() + label.getIconTextGap();
            width -= label.getIcon().getIconWidth() + label.getIconTextGap();
        }
        int textHeight = lines.length * metrics.getHeight();
        // drawString takes the baseline, so the first line sits one ascent below the top inset.
        int y = insets.top + metrics.getAscent();
        if (label.getVerticalTextAlignment() == SwingConstants.CENTER) {
            y += (height - textHeight) / 2;
        } else if (label.getVerticalTextAlignment() == SwingConstants.BOTTOM) {
            y += height - textHeight;
        }
        g.setColor(label.getForeground());
        g.setFont(label.getFont());
        for (String line : lines) {
            int x = left;
            int lineWidth = metrics.stringWidth(line);
            if (label.getHorizontalTextAlignment() == SwingConstants.CENTER) {
                // Each line is aligned on its own within the width left after the icon, so lines
                // of different lengths are centered separately.
                x += (width - lineWidth) / 2;
            } else if (label.getHorizontalTextAlignment() == SwingConstants.RIGHT) {
                x += width - lineWidth;
            }
            g.drawString(line, x, y);
            y += metrics.getHeight();
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        MultilineLabel label = (MultilineLabel) c;
        FontMetrics metrics = label.getFontMetrics(label.getFont());
        int width = 0;
        String[] lines = getLines(label);
        for (String line : lines) {
            width = Math.max(width, metrics.stringWidth(line));
        }
        Insets insets = label.getInsets();
        int iconWidth = label.getIcon() == null ? 0 : label.getIcon().getIconWidth() + label.getIconTextGap();
        int iconHeight = label.getIcon() == null ? 0 : label.getIcon().getIconHeight();
        // The height is the taller of the text block and the icon, matching how paint centers the
        // icon.
        return new Dimension(width + iconWidth + insets.left + insets.right,
                Math.max(lines.length * metrics.getHeight(), iconHeight) + insets.top + insets.bottom);
    }

    private static String[] getLines(JLabel label) {
        String text = label.getText();
        // The limit of -1 keeps trailing empty strings, so a text ending in a line break reserves
        // room for an empty last line; both \r\n and \n break lines.
        return text == null || text.isEmpty() ? new String[0] : text.split("\r?\n", -1);
    }
}

/*
 * Measures HTML text by putting it into one shared JLabel, fixing the width or the height on the
 * label's HTML root View, and reading the View's preferred span on the other axis. Every call
 * replaces the text that the earlier call left on that label.
 */
package com.beldetia.markush.gui.util;

import javax.swing.JLabel;
import javax.swing.text.View;

public class JLabelUtils {

    private final static JLabel resizer = new JLabel();

    public static int getPreferredWidthToRenderHtmlText(String html, int height) {
        return getPreferredSize(html, false, height); 
    }
    
    public static int getPreferredHeightToRenderHtmlText(String html, int width) {
        return getPreferredSize(html, true, width);
    }
    
    private static int getPreferredSize(String html, boolean isWidth, int size) {
        resizer.setText(html);
        final View view = (View) resizer.getClientProperty("html");

        // The axis being measured is set to 0, and the result is rounded up, so 12.2 becomes 13.
        view.setSize(isWidth ? size : 0F, isWidth ? 0F : size);
        float otherDirection = isWidth ? view.getPreferredSpan(View.Y_AXIS) : view.getPreferredSpan(View.X_AXIS);

        return (int) Math.ceil(otherDirection);
    }

}

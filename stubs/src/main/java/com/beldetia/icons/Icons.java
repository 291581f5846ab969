// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: every path gives a blank, transparent 16x16 icon)
package com.beldetia.icons;

import java.awt.image.BufferedImage;
import javax.swing.ImageIcon;

public class Icons {
    private static final BufferedImage BLANK = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

    public static ImageIcon getIcon(String path) {
        return new ImageIcon(BLANK, path);
    }
}

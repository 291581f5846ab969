/*
 * Pairs each checker status with the image shown for it, loaded once when the enum is initialised.
 */
package com.beldetia.markush.gui.checker;

import com.beldetia.icons.Icons;

import java.awt.Image;

/**
 * Status variants of checker results with their status images.
 */
public enum CheckerStatus {
    
    /**
     * OK has no image, so getImage returns null for it.
     */
    OK(null),
    WARNING(Icons.getIcon("markush/fragment_warning.png").getImage()),
    ERROR(Icons.getIcon("markush/fragment_error.png").getImage());
    
    final Image image;
    
    private CheckerStatus(Image image) {
        this.image = image;
    }
    
    public Image getImage() { return image; }
}

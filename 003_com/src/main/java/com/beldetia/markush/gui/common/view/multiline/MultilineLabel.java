/*
 * A JLabel that installs the MultilineLabelUI delegate and keeps its own horizontal and vertical
 * text alignment values, separate from JLabel's alignment. Each setter fires a property change
 * with the old and new values, and only then stores the new value. getBounds hands back one reused
 * Rectangle rather than allocating a new one on each call.
 */
package com.beldetia.markush.gui.common.view.multiline;

import java.awt.Rectangle;

import javax.swing.JLabel;

class MultilineLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    private int halign = JLabel.LEFT;
    private int valign = JLabel.CENTER;
    private Rectangle bounds;


    public MultilineLabel() {
        super();
        // The delegate is read from a static field, so every instance gets the same one.
        setUI(MultilineLabelUI.labelUI);
    }


    public MultilineLabel(String text) {
        this();
        setText(text);
    }


    @Override
    public Rectangle getBounds() { // can reuse bounds variable because any use to the result must happen before next call to getBounds
        if (bounds == null) {
            bounds = new Rectangle();
        }
        return super.getBounds(bounds);
    }


    public void setVerticalTextAlignment(int alignment) {
        firePropertyChange("verticalTextAlignment", valign, alignment);
        valign = alignment;
    }


    public void setHorizontalTextAlignment(int alignment) {
        firePropertyChange("horizontalTextAlignment", halign, alignment);
        halign = alignment;
    }


    public int getVerticalTextAlignment() {
        return valign;
    }


    public int getHorizontalTextAlignment() {
        return halign;
    }
}

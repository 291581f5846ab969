/*
 * Pairs an R-group id with the label RgroupSearchBox shows for it; toString supplies that label to
 * the combo box, and compareTo orders items alphabetically by label.
 */
package com.beldetia.markush.gui.editor.view;

class RgroupSearchBoxItem implements Comparable<RgroupSearchBoxItem> {

    final int rgroupId;
    final String displayLabel;

    RgroupSearchBoxItem(int rgroupId, String displayLabel) {
        this.rgroupId = rgroupId;
        this.displayLabel = displayLabel;
    }

    public int getRgroupId() {
        return rgroupId;
    }

    @Override
    public String toString() {
        return displayLabel;
    }

    @Override
    public int compareTo(RgroupSearchBoxItem o) {
        return displayLabel.compareTo(o.displayLabel);
    }

}

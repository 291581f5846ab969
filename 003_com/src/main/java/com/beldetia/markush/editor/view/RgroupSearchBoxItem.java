/*
 * Fixed pair of R-group id and label. toString supplies the combo box text, and compareTo orders
 * by label alone, so two items with equal labels compare as equal whatever their ids.
 */
package com.beldetia.markush.editor.view;

/**
 * Combo box item holding an R-group id
 * and its display label.
 *
 * */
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

/*
 * Validation state of a structure row, with its background in normal and selected form.
 * HitColoringController merges Markush coloring only from VALID structures. It shows non-hit
 * coloring when the single selected structure is INVALID.
 */
package com.beldetia.markush.gui.hitcoloring;

import java.awt.Color;

import static com.beldetia.markush.gui.hitcoloring.HitColoringUtils.DEFAULT_BACKGROUND;
import static com.beldetia.markush.gui.hitcoloring.HitColoringUtils.HIT_BACKGROUND;
import static com.beldetia.markush.gui.hitcoloring.HitColoringUtils.NON_HIT_BACKGROUND;
import static com.beldetia.markush.gui.hitcoloring.HitColoringUtils.SELECTED_DEFAULT_BACKGROUND;
import static com.beldetia.markush.gui.hitcoloring.HitColoringUtils.SELECTED_HIT_BACKGROUND;
import static com.beldetia.markush.gui.hitcoloring.HitColoringUtils.SELECTED_NON_HIT_BACKGROUND;

public enum StructureValidationStatus {
    VALID(HIT_BACKGROUND, SELECTED_HIT_BACKGROUND),
    INVALID(NON_HIT_BACKGROUND, SELECTED_NON_HIT_BACKGROUND),
    /**
     * UNKNOWN marks a cache not yet validated. validateStructure recomputes only caches that are
     * both empty and UNKNOWN.
     */
    UNKNOWN(DEFAULT_BACKGROUND, SELECTED_DEFAULT_BACKGROUND);

    private final Color background;

    private final Color selectedBackground;

    StructureValidationStatus(Color background, Color selectedBackground) {
        this.background = background;
        this.selectedBackground = selectedBackground;
    }

    public Color getBackground() {
        return background;
    }

    public Color getSelectedBackground() {
        return selectedBackground;
    }
}

/*
 * Names the match state of an R-group and carries its cell background. Full matches reuse the hit
 * structure background, partial matches the non-hit one, and unused groups a neutral default.
 */
package com.beldetia.markush.gui.hitcoloring;

import java.awt.Color;

import static com.beldetia.markush.gui.hitcoloring.HitColoringUtils.RGROUP_DEFAULT_BACKGROUND;
import static com.beldetia.markush.gui.hitcoloring.HitColoringUtils.RGROUP_HIT_BACKGROUND;
import static com.beldetia.markush.gui.hitcoloring.HitColoringUtils.RGROUP_NON_HIT_BACKGROUND;

public enum RgroupHitStatus {
    FULL_MATCH(RGROUP_HIT_BACKGROUND),
    PARTIAL_MATCH(RGROUP_NON_HIT_BACKGROUND),
    UNUSED(RGROUP_DEFAULT_BACKGROUND);

    private final Color background;

    RgroupHitStatus(Color background) {
        this.background = background;
    }

    public Color getBackground() {
        return background;
    }
}

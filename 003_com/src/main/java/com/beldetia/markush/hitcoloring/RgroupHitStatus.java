/*
 * Maps each R-group match state to its background: full match uses the hit color, partial match
 * the non-hit color, and unused the neutral R-group color.
 */
package com.beldetia.markush.hitcoloring;

import java.awt.Color;

public enum RgroupHitStatus
{
   FULL_MATCH(HitColoringUtils.RGROUP_HIT_BACKGROUND),
   PARTIAL_MATCH(HitColoringUtils.RGROUP_NON_HIT_BACKGROUND),
   UNUSED(HitColoringUtils.RGROUP_DEFAULT_BACKGROUND);
   
   private final Color background;
   
   private RgroupHitStatus(Color background)
   {
      this.background = background;
   }

   public Color getBackground()
   {
      return background;
   }
}

/*
 * Gives each structure validation result two row backgrounds, one for normal rows and one for
 * selected rows. VALID uses hit colors, INVALID non-hit colors and UNKNOWN default colors.
 * HitColoringController reads these statuses from its caches to decide which hits to merge and
 * when to show a non-hit.
 */
package com.beldetia.markush.hitcoloring;

import java.awt.Color;

public enum StructureValidationStatus
{
   VALID(HitColoringUtils.HIT_BACKGROUND, HitColoringUtils.SELECTED_HIT_BACKGROUND),
   INVALID(HitColoringUtils.NON_HIT_BACKGROUND, HitColoringUtils.SELECTED_NON_HIT_BACKGROUND),
   UNKNOWN(HitColoringUtils.DEFAULT_BACKGROUND, HitColoringUtils.SELECTED_DEFAULT_BACKGROUND);
   
   private final Color background;
   private final Color selectedBackground;
   
   private StructureValidationStatus(Color background, Color selectedBackground)
   {
      this.background = background;
      this.selectedBackground = selectedBackground;
   }

   public Color getBackground()
   {
      return background;
   }

   public Color getSelectedBackground()
   {
      return selectedBackground;
   }
}

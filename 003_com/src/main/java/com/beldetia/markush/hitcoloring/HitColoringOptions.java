/*
 * Holds the one mutable validation mode that HitColoringController reads through its shared
 * options; NONHIT_ANALYSIS_FOR_SELECTED is the default.
 */
package com.beldetia.markush.hitcoloring;

public final class HitColoringOptions
{
   public enum ValidationMode
   {
      NO_VALIDATION,

      BASIC_VALIDATION,
      
      NONHIT_ANALYSIS_FOR_SELECTED,
      
      NONHIT_ANALYSIS_FOR_ALL
   };
   
   private ValidationMode validationMode = ValidationMode.NONHIT_ANALYSIS_FOR_SELECTED;

   public ValidationMode getValidationMode()
   {
      return validationMode;
   }

   public void setValidationMode(ValidationMode validationMode)
   {
      this.validationMode = validationMode;
   }
}

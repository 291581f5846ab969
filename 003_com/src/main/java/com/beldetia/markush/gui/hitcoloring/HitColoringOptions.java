package com.beldetia.markush.gui.hitcoloring;

/**
 * Mutable options instance for hit coloring.
 */
public final class HitColoringOptions {
    /**
     * Defines validation process and result.
     * <ul>
     *   <li>{@link #NO_VALIDATION}:
     *   No validation calculation is carried out and no hit coloring is applied.
     *   <li>{@link #BASIC_VALIDATION}:
     *   Calculate valid/invalid status for all structures, but only visually mark hits in valid structures.
     *   <li>{@link #NONHIT_ANALYSIS_FOR_SELECTED}:
     *   Calculates and visually marks hits and non-hits.
     *   Non-hits are calculated lazily for the currently selected structure only.
     *   <li>{@link #NONHIT_ANALYSIS_FOR_ALL}:
     *   Calculates and visually marks hits and non-hits in all structures. This can potentially lead to
     *   unwanted and unnoticed performance degradation. Use this only if you know what you are doing.
     * </ul>
     */
    public enum ValidationMode {
        NO_VALIDATION,
        BASIC_VALIDATION,
        NONHIT_ANALYSIS_FOR_SELECTED,
        NONHIT_ANALYSIS_FOR_ALL
    }

    /**
     * The default computes non-hits only for the selected structure.
     */
    private ValidationMode validationMode = ValidationMode.NONHIT_ANALYSIS_FOR_SELECTED;

    /**
     * Gets the validation mode which controls the included information and behavior of
     * hit coloring.
     *
     * @return current validation mode
     */
    public ValidationMode getValidationMode() {
        return validationMode;
    }

    /**
     * Sets the validation mode which controls the included information and behavior of hit coloring.
     *
     * @param validationMode Desired new validation mode
     * @see ValidationMode
     */
    public void setValidationMode(ValidationMode validationMode) {
        // Not synchronized. Workers read the mode once when constructed, so a change applies only
        // to the next update.
        this.validationMode = validationMode;
    }
}

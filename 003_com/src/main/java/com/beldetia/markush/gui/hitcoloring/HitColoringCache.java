/*
 * Holds one validation result: a validation status, a markush colouring, an optional coloured
 * compound and an error flag, all fixed at construction. Four shared constants cover results
 * without a colouring. The public constructors pair VALID with a colouring alone, and INVALID with
 * a colouring plus a coloured compound.
 */
package com.beldetia.markush.gui.hitcoloring;

import beldetia.struc.Molecule;

public class HitColoringCache {
    
    private final StructureValidationStatus validationStatus;
    private final HitColoring markushColoring;
    private final Molecule coloredCompound;
    private final boolean error;
    
    public static final HitColoringCache EMPTY = new HitColoringCache(StructureValidationStatus.UNKNOWN, false);
    public static final HitColoringCache ERROR = new HitColoringCache(StructureValidationStatus.UNKNOWN, true);
    public static final HitColoringCache EMPTY_NON_HIT = new HitColoringCache(StructureValidationStatus.INVALID, false);
    public static final HitColoringCache ERROR_NON_HIT = new HitColoringCache(StructureValidationStatus.INVALID, true);
    
    /**
     * Used only for the four constants: the colouring is always HitColoring.EMPTY and there is no
     * compound.
     */
    private HitColoringCache(StructureValidationStatus status, boolean error) {
        this.validationStatus = status;
        this.markushColoring = HitColoring.EMPTY;
        this.coloredCompound = null;
        this.error = error;
    }
    
    public HitColoringCache(HitColoring markushColoring) {
        this.validationStatus = StructureValidationStatus.VALID;
        this.markushColoring = markushColoring;
        this.coloredCompound = null;
        this.error = false;
    }
    
    public HitColoringCache(HitColoring markushColoring, Molecule coloredCompound) {
        this.validationStatus = StructureValidationStatus.INVALID;
        this.markushColoring = markushColoring;
        this.coloredCompound = coloredCompound;
        this.error = false;
    }
    
    /**
     * Compares by identity: EMPTY and EMPTY_NON_HIT are empty, the ERROR constants are not, and
     * neither is a cache holding any colouring other than HitColoring.EMPTY.
     */
    public boolean isEmpty() {
        return markushColoring == HitColoring.EMPTY && !error;
    }
    
    public boolean isError() {
        return error;
    }

    public StructureValidationStatus getValidationStatus() {
        return validationStatus;
    }

    public HitColoring getMarkushColoring() {
        return markushColoring;
    }

    /**
     * Null except when the two-argument constructor was used.
     */
    public Molecule getColoredCompound() {
        return coloredCompound;
    }
}

package com.beldetia.markush.composer;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.annotations.Beta;

/**
 * Stores the settings that control the details of a {@link MarkushComposer}.
 * <p>
 * An instance of this class is mutable by invoking its setter methods.
 * A copied instance can be produced by using the {@link #clone()} method.
 */
@PublicAPI
@Beta
public final class MarkushComposerOptions implements Cloneable {

    /**
     * Controls the speed/precision trade-off
     */
    @Beta
    public static enum CalculationMode {

        /**
         * Prefer exact calculation, even if there is the risk of consuming large amount of time and memory
         * <p>
         * This is the default setting.
         * </p>
         */
        NORMAL,

        /**
         * Prefer less precise and faster calculations
         *
         * @see #setCalculationMode(com.beldetia.markush.composer.MarkushComposerOptions.CalculationMode)
         */
        FAST
    }

    /**
     * Indicates whether certain feature (for example atom list) is supported or not
     */
    @Beta
    public static enum FeatureSupport {

        /**
         * Feature is enabled
         */
        ENABLED,

        /**
         * Feature is disabled
         */
        DISABLED;

        /**
         * Package-private helpers. Callers outside the package compare the constants directly.
         */
        boolean isEnabled() {
            return this == ENABLED;
        }

        boolean isDisabled() {
            return this == DISABLED;
        }
    }

    /**
     * Defaults: NORMAL mode, nested R-groups on, position variation and duplicate merging enabled,
     * and list atoms, symmetric merging and homology generalization disabled.
     */
    private CalculationMode calcMode = CalculationMode.NORMAL;
    private boolean nestedRgroups = true;
    private FeatureSupport positionVariationSupport = FeatureSupport.ENABLED;
    private FeatureSupport listAtomSupport = FeatureSupport.DISABLED;
    private FeatureSupport mergeDuplicateRgroups = FeatureSupport.ENABLED;
    /**
     * Stereo support is reachable only inside the package. Its accessors are package-private.
     */
    private boolean stereoSupport = false;
    private FeatureSupport mergeSymmetricRgroups = FeatureSupport.DISABLED;
    private FeatureSupport generalizeWithHomologyGroups = FeatureSupport.DISABLED;
    /**
     * Both size limits start above 1. Their setters reject values below 1, so the limits always
     * stay at least 1.
     */
    private int minScaffoldSize = 2;
    private int minNonTerminalFragmentSize = 3;

    /**
     * Creates a copy of this instance.
     */
    @Override
    public MarkushComposerOptions clone() {
        try {
            // A shallow copy is enough: every field is an enum, boolean or int, so the clone
            // shares no mutable state with this instance.
            return (MarkushComposerOptions)super.clone();
        } catch (CloneNotSupportedException ex) {
            // Unreachable, because the class implements Cloneable.
            throw new RuntimeException(ex); //should not happen
        }
    }

    /**
     * Returns the current calculation mode
     *
     * @return calculation mode
     */
    public CalculationMode getCalculationMode() {
        return calcMode;
    }

    /**
     * Sets the calculation mode.
     * The default value is {@link CalculationMode#NORMAL}
     *
     * @param calcMode calculation mode
     */
    public void setCalculationMode(CalculationMode calcMode) {
        // Null is not rejected here. Any mode other than NORMAL, null included, makes similarity
        // fall back to the MCS upper bound.
        this.calcMode = calcMode;
    }

    /**
     * Returns whether nested R-groups should be enabled or not.
     *
     * @return true if nested R-groups are enabled, otherwise false
     */
    public boolean isNestedRgroupEnabled() {
        return nestedRgroups;
    }

    /**
     * Enables or disables nested R-groups.
     *
     * @param enabled true to enable support for nested r-groups, otherwise false
     */
    public void setNestedRgroupEnabled(boolean enabled) {
        this.nestedRgroups = enabled;
    }

    /**
     * Returns the current support mode for atom list queries.
     *
     * @return atom list support
     */
    public FeatureSupport getListAtomSupport() {
        return listAtomSupport;
    }

    /**
     * Sets whether atom list queries should be supported.
     * The default value is {@link FeatureSupport#DISABLED}.
     *
     * @param listAtomSupport atom list support
     */
    public void setListAtomSupport(FeatureSupport listAtomSupport) {
        // Null is not rejected here. isEnabled() is later called on this value.
        this.listAtomSupport = listAtomSupport;
    }

    /**
     * Returns whether position variation R-groups are enabled or disabled.
     *
     * @return position variation support
     */
    public FeatureSupport getPositionVariationSupport() {
        return positionVariationSupport;
    }

    /**
     * Sets whether position variation R-groups should be supported.
     * <p>
     * The default value is {@link FeatureSupport#ENABLED}
     *
     * @param positionVariationSupport position variation support
     */
    public void setPositionVariationSupport(FeatureSupport positionVariationSupport) {
        this.positionVariationSupport = positionVariationSupport;
    }

    /**
     * Returns the current feature support mode for duplicate R-group merging.
     *
     * @return R-group merging support
     */
    public FeatureSupport getMergeDuplicateRgroups() {
        return mergeDuplicateRgroups;
    }

    /**
     * Sets whether duplicate R-groups should be merged.
     * <p>
     * The default value is {@link FeatureSupport#ENABLED}.
     *
     * @param mergeDuplicateRgroups feature support
     */
    public void setMergeDuplicateRgroups(FeatureSupport mergeDuplicateRgroups) {
        this.mergeDuplicateRgroups = mergeDuplicateRgroups;
    }

    /**
     * Returns the current support mode for homology groups.
     *
     * @return homology group support
     */
    public FeatureSupport getGeneralizeWithHomologyGroups() {
        return generalizeWithHomologyGroups;
    }

    /**
     * Sets whether homology groups should be supported.
     * <p>
     * The default value is {@link FeatureSupport#DISABLED}.
     *
     * @param generalizeWithHomologyGroups feature support
     */
    public void setGeneralizeWithHomologyGroups(FeatureSupport generalizeWithHomologyGroups) {
        this.generalizeWithHomologyGroups = generalizeWithHomologyGroups;
    }

    /**
     * Returns the current feature support mode for symmetric R-group merging.
     *
     * @return R-group merging support
     */
    public FeatureSupport getMergeSymmetricRgroups() {
        return mergeSymmetricRgroups;
    }

    /**
     * Sets whether symmetric R-groups should be merged.
     * The default value is {@link FeatureSupport#DISABLED}.
     *
     * @param mergeSymmetricRgroups feature support
     */
    public void setMergeSymmetricRgroups(FeatureSupport mergeSymmetricRgroups) {
        this.mergeSymmetricRgroups = mergeSymmetricRgroups;
    }

    /**
     * Returns {@code true} if stereoisomers are treated as different structures
     *
     * @return {@code true} if stereoisomers are treated as different structures, otherwise {@code false}
     */
    boolean isStereoSupported() {
        // Package-private, so this option is not part of the public API.
        return stereoSupport;
    }

    /**
     * Sets whether stereoisomers should be treated as different structures or not.
     * <p>
     * The default value is {@code false}.
     *
     * @param enabled {@code true} if stereoisomers should be treated as different structures, otherwise {@code false}
     */
    void setStereoSupported(boolean enabled) {
        stereoSupport = enabled;
    }


    /**
     * Returns the minimum scaffold size (number of atoms)
     * @return minimum scaffold size
     */
    public int getMinScaffoldSize() {
        return minScaffoldSize;
    }

    /**
     * Sets the minimum scaffold size
     *
     * @param atomCount minimum scaffold size (number of atoms)
     */
    public void setMinScaffoldSize(int atomCount) {
        // 1 is the smallest accepted value. On rejection the previous limit is kept.
        if (atomCount < 1) {
            throw new IllegalArgumentException("Size limit (atom count) should be at least 1.");
        }
        minScaffoldSize = atomCount;
    }

    /**
     * Returns the minimum size for non-terminal R-group fragments.
     *
     * @return minimum size (number of atoms)
     */
    public int getMinNonTerminalFragmentSize() {
        return minNonTerminalFragmentSize;
    }

    /**
     * Sets the minimum size for non-terminal R-group fragments (number of atoms).
     * The default value is 3.
     *
     * @param atomCount minimum atom count
     */
    public void setMinNonTerminalFragmentSize(int atomCount) {
        // Same rule as the scaffold size: values below 1 throw and leave the current limit
        // unchanged.
        if (atomCount < 1) {
            throw new IllegalArgumentException("Size limit (atom count) should be at least 1.");
        }
        minNonTerminalFragmentSize = atomCount;
    }
}

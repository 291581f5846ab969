package com.beldetia.markush.model;

import beldetia.struc.RgMolecule;

import java.util.Objects;

/**
 * Holds information about conditions specifying actual R-logic of R-groups in Markush structures.
 *
 * This class is used to enable type-safe access to the R-logic of R-groups. Default and non-default
 * R-logic conditions can be easily distinguished.
 */
public final class RlogicCondition {

    public static final String DEFAULT_RANGE = "";

    /**
     * Every default-valued condition returned by of() or read back from a molecule is this one
     * instance.
     */
    private static final RlogicCondition DEFAULT = new RlogicCondition(DEFAULT_RANGE, false, null);

    private final String range;

    private final boolean restH;

    private final Integer dependentRgroupId;

    /**
     * Returns the default R-logic condition that has a default range, REST-H "false" and no
     * dependent R-group.
     */
    public static RlogicCondition of() {
        return DEFAULT;
    }

    /**
     * Returns the R-logic condition constructed from the specified range and REST-H flag.
     *
     * @param range the range for which the R-logic condition is constructed
     * @param restH the REST-H flag for which the R-logic condition is constructed
     * @return an instance of an R-logic condition with the specified properties
     */
    public static RlogicCondition of(String range, boolean restH) {
        return of(range, restH, null);
    }

    /**
     * Returns the R-logic condition constructed from the specified range, REST-H flag and
     * dependent R-group ID.
     *
     * @param range             the range for which the R-logic condition is constructed
     * @param restH             the REST-H flag for which the R-logic condition is constructed
     * @param dependentRgroupId the ID of the dependent R-group for which the R-logic condition is
     *                          constructed
     * @return an instance of an R-logic condition with the specified properties
     */
    public static RlogicCondition of(String range, boolean restH, Integer dependentRgroupId) {
        RlogicCondition condition = new RlogicCondition(range, restH, dependentRgroupId);
        // Default-valued conditions collapse to the shared DEFAULT instance, so no duplicate
        // default objects are created.
        return condition.isDefault() ? DEFAULT : condition;
    }

    private RlogicCondition(String range, boolean restH, Integer dependentRgroupId) {
        // A null range becomes the default range and surrounding whitespace is trimmed, so " 1-3 "
        // is stored as "1-3" and "  " counts as default.
        this.range = (range != null) ? range.trim() : DEFAULT_RANGE;
        this.restH = restH;
        this.dependentRgroupId = dependentRgroupId;
    }

    /**
     * Tells whether this is a default condition, that is whether it has a default range, REST-H
     * "false" and no dependent R-group.
     *
     * @return {@code true} if this is a default condition
     */
    public boolean isDefault() {
        return !isNonDefault();
    }

    /**
     * Tells whether this is a non-default condition, that is whether it has a non-default range,
     * has REST-H "true" or has a dependent R-group.
     *
     * @return {@code true} if this is a non-default condition
     */
    public boolean isNonDefault() {
        return hasNonDefaultRange() || isRestH() || hasDependentRgroup();
    }

    /**
     * Returns the string specifying the range for which this condition is true. The empty string
     * corresponds to the default range.
     *
     * @return the string specifying the range
     */
    public String getRange() {
        return range;
    }

    /**
     * Tells whether this condition has a non-default range.
     *
     * @return {@code true} if the range is non-default
     */
    public boolean hasNonDefaultRange() {
        return isNonDefaultRange(range);
    }

    /**
     * Tells whether this condition has the REST-H flag.
     *
     * @return {@code true} if the REST-H flag is set
     */
    public boolean isRestH() {
        return restH;
    }

    /**
     * Tells whether this condition has a dependent R-group.
     *
     * @return {@code true} if a dependent R-group is specified
     */
    public boolean hasDependentRgroup() {
        return dependentRgroupId != null;
    }

    /**
     * Returns the ID of the dependent R-group.
     *
     * @return the ID of the dependent R-group
     * @throws UnsupportedOperationException if this condition does not contain a dependent R-group
     */
    public int getDependentRgroupId() {
        if (dependentRgroupId == null) {
            throw new UnsupportedOperationException(
                    "This R-logic condition contains no dependent R-group ID.");
        }
        return dependentRgroupId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            RlogicCondition other = (RlogicCondition) o;
            // The range is never null after construction, so it can be dereferenced here.
            return this.range.equals(other.range) &&
                    this.restH == other.restH &&
                    Objects.equals(this.dependentRgroupId, other.dependentRgroupId);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, restH, dependentRgroupId);
    }

    @Override
    public String toString() {
        return "RlogicCondition{"
                + "range='" + range + '\''
                + ", restH=" + restH
                + ", dependentRgroupId=" + dependentRgroupId
                + '}';
    }

    /**
     * Reads the range and flags straight from the molecule without building a condition object.
     */
    static boolean isNonDefault(RgMolecule markush, int rgroupIndex) {
        return isNonDefaultRlogic(
                markush.getRlogicRange(rgroupIndex),
                markush.getRlogic(rgroupIndex));
    }

    static RlogicCondition fromRgMolecule(RgMolecule markush, int rgroupIndex) {
        return fromRangeAndFlags(markush.getRlogicRange(rgroupIndex), markush.getRlogic(rgroupIndex));
    }

    static void setToRgMolecule(RgMolecule markush, int rgroupIndex, RlogicCondition condition) {
        // A null condition writes the default: only the R-group ID stays in the flags, and the
        // range becomes empty.
        final RlogicCondition conditionToSet = (condition != null) ? condition : DEFAULT;
        // The flags word holds the R-group ID itself in its low bits, so the ID is written back
        // with the new R-logic bits.
        markush.setRlogic(rgroupIndex, getRlogicFlags(conditionToSet, markush.getRgroupId(rgroupIndex)));
        markush.setRlogicRange(rgroupIndex, conditionToSet.getRange());
    }

    // Flag layout: bit 31 is REST-H, bits 16-30 hold the dependent R-group ID, bit 15 marks its presence.
    private static int getRlogicFlags(RlogicCondition condition, int rgroupId) {
        // The shift binds tighter than the OR. Example: dependent ID 3, R-group ID 2 and REST-H
        // give 0x8000 | 0x30000 | 2 | 0x80000000 = 0x80038002.
        final int dependentRgroupBits = condition.hasDependentRgroup()
                ? 0x8000 | condition.getDependentRgroupId() << 16
                : 0;
        final int restHBit = condition.isRestH()
                ? Integer.MIN_VALUE
                : 0;
        return rgroupId | dependentRgroupBits | restHBit;
    }

    private static RlogicCondition fromRangeAndFlags(String range, int rlogicFlags) {
        if (!isNonDefaultRlogic(range, rlogicFlags)) {
            return DEFAULT;
        }
        // The mask drops bit 31 before the shift, so the decoded ID is never negative. Example:
        // 0x80038002 decodes to 3.
        final Integer dependentId = hasDependentRgroup(rlogicFlags)
                ? Integer.valueOf((0x7fff0000 & rlogicFlags) >> 16)
                : null;
        return new RlogicCondition(range, isRestH(rlogicFlags), dependentId);
    }

    private static boolean isNonDefaultRlogic(String range, int rlogicFlags) {
        return isNonDefaultRange(range) || isRestH(rlogicFlags) || hasDependentRgroup(rlogicFlags);
    }

    private static boolean isRestH(int rlogicFlags) {
        return (rlogicFlags & 0x80000000) != 0;
    }

    private static boolean hasDependentRgroup(int rlogicFlags) {
        return (rlogicFlags & 0x8000) != 0;
    }

    private static boolean isNonDefaultRange(String range) {
        // A null or whitespace-only range counts as default, matching how the constructor
        // stores it.
        return range != null && !DEFAULT_RANGE.equals(range.trim());
    }

}

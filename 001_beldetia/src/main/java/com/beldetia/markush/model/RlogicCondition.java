/*
 * Holds an immutable R-logic condition for one R-group: a trimmed range string, a rest-H flag and
 * an optional dependent R-group ID. It converts that condition to and from the range string and
 * packed int flags that an RgMolecule keeps per R-group index. The factory methods return one
 * shared instance for any condition with an empty range, no rest-H flag and no dependent ID.
 * Reading from a molecule decodes its flags word, and writing encodes the condition together with
 * the molecule's own R-group ID, writing a null condition as the default.
 */
package com.beldetia.markush.model;

import beldetia.struc.RgMolecule;

import java.util.Objects;

/**
 * Represents the R-logic associated with an explicit R element.
 *
 */
public final class RlogicCondition {

    public static final String DEFAULT_RANGE = "";
    /**
     * Shared default instance returned by of() and by fromRangeAndFlags; equals still compares
     * fields, so callers need not rely on identity.
     */
    private static final RlogicCondition DEFAULT = new RlogicCondition(DEFAULT_RANGE, false, null);

    private final String range;
    private final boolean restH;
    private final Integer dependentRgroupId;

    public static RlogicCondition of() {
        return DEFAULT;
    }

    public static RlogicCondition of(final String range, final boolean restH) {
        return of(range, restH, null);
    }

    public static RlogicCondition of(final String range, final boolean restH, final Integer dependentRgroupId) {
        final RlogicCondition condition = new RlogicCondition(range, restH, dependentRgroupId);
        // The candidate is built first so that trimming applies before the default check; for
        // example of("  ", false, null) trims to an empty range and yields DEFAULT.
        return condition.isDefault() ? DEFAULT : condition;
    }

    private RlogicCondition(final String range, final boolean restH, final Integer dependentRgroupId) {
        // A null range is stored as empty, so range is never null and equals can dereference it;
        // trimming makes " 1-3 " equal to "1-3".
        this.range = range != null ? range.trim() : DEFAULT_RANGE;
        this.restH = restH;
        this.dependentRgroupId = dependentRgroupId;
    }

    public boolean isDefault() {
        return !isNonDefault();
    }

    public boolean isNonDefault() {
        return hasNonDefaultRange() || isRestH() || hasDependentRgroup();
    }

    /**
     *
     * @return range of the condition
     */
    public String getRange() {
        return range;
    }

    public boolean hasNonDefaultRange() {
        return isNonDefaultRange(range);
    }

    /**
     *
     * @return true if the rest-H flag of the condition is set
     */
    public boolean isRestH() {
        return restH;
    }

    /**
     * Returns whether the R-logic condition contains a dependent R-group.
     *
     * @return true if the condition has a dependent R-group
     */
    public boolean hasDependentRgroup() {
        return dependentRgroupId != null;
    }

    /**
     * Retrieves the dependent R-group ID in this conditions if it has one.
     *
     * @throws UnsupportedOperationException if this condition has no dependent R-group
     * @return the dependent R-group ID of this condition
     */
    public int getDependentRgroupId() {
        // Unboxing null would fail with a NullPointerException, so the method throws an explicit
        // exception instead; callers check hasDependentRgroup first.
        if(dependentRgroupId == null){
            throw new UnsupportedOperationException("This R-logic condition contains no dependent R-group ID.");
        }
        return dependentRgroupId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RlogicCondition other = (RlogicCondition)o;
        return range.equals(other.range)
                && restH == other.restH
                && Objects.equals(dependentRgroupId, other.dependentRgroupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, restH, dependentRgroupId);
    }

    @Override
    public String toString() {
        return "RlogicCondition{" +
                "range='" + range + '\'' +
                ", restH=" + restH +
                ", dependentRgroupId=" + dependentRgroupId +
                '}';
    }

    static boolean isNonDefault(final RgMolecule markush, final int rgroupIndex) {
        return isNonDefaultRlogic(markush.getRlogicRange(rgroupIndex), markush.getRlogic(rgroupIndex));
    }

    static RlogicCondition fromRgMolecule(final RgMolecule markush, final int rgroupIndex) {
        return fromRangeAndFlags(markush.getRlogicRange(rgroupIndex), markush.getRlogic(rgroupIndex));
    }

    static void setToRgMolecule(final RgMolecule markush, final int rgroupIndex, final RlogicCondition condition) {
        final RlogicCondition conditionToSet = condition != null ? condition : DEFAULT;
        // The flags word also carries the R-group ID, so it is taken from the molecule at that
        // index.
        markush.setRlogic(rgroupIndex, getRlogicFlags(conditionToSet, markush.getRgroupId(rgroupIndex)));
        markush.setRlogicRange(rgroupIndex, conditionToSet.getRange());
    }

    private static int getRlogicFlags(final RlogicCondition condition, final int rgroupId) {
        // The << binds tighter than |, so bit 15 marks presence and bits 16 and up hold the ID;
        // for R-group 1, dependent 2 and rest-H set, this gives 0x8000 | 0x20000 = 0x28000, and
        // the result is 0x80028001.
        final int dependentRgroupBits = condition.hasDependentRgroup() ?
                0x8000 | condition.getDependentRgroupId() << 16 : 0;
        // Rest-H occupies the sign bit of the int.
        final int restHBit = condition.isRestH() ? 0x80000000 : 0;
        return rgroupId | dependentRgroupBits | restHBit;
    }

    private static RlogicCondition fromRangeAndFlags(final String range, final int rlogicFlags) {
        if (!isNonDefaultRlogic(range, rlogicFlags)) {
            return DEFAULT;
        }
        // The mask drops the sign bit so the shift returns only the ID, for example 0x80028001
        // becomes 0x20000 and then 2; the low R-group ID bits are ignored.
        final Integer dependentId = hasDependentRgroup(rlogicFlags) ? (rlogicFlags & 0x7fff0000) >> 16 : null;
        return new RlogicCondition(range, isRestH(rlogicFlags), dependentId);
    }

    private static boolean isNonDefaultRlogic(final String range, final int rlogicFlags) {
        return isNonDefaultRange(range) || isRestH(rlogicFlags) || hasDependentRgroup(rlogicFlags);
    }

    private static boolean isRestH(final int rlogicFlags) {
        // Since this is the sign bit, a set flag makes the word negative, hence the test against
        // zero instead of a positive comparison.
        return (rlogicFlags & 0x80000000) != 0;
    }

    private static boolean hasDependentRgroup(final int rlogicFlags) {
        return (rlogicFlags & 0x8000) != 0;
    }

    private static boolean isNonDefaultRange(final String range) {
        // A null or whitespace-only range counts as default, as the constructor stores it.
        return range != null && !DEFAULT_RANGE.equals(range.trim());
    }
}

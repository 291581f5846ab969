package com.beldetia.markush.composer;

import java.util.Collection;
import java.util.Set;

import com.beldetia.markush.util.SetUtils;

/**
 * The set of R-groups that one decomposition uses together.
 */
final class RgroupUsage {

    private final Set<Integer> rgroupIds;

    RgroupUsage(Collection<Integer> rgroupIds) {
        this.rgroupIds = SetUtils.copyOf(rgroupIds);
    }

    /**
     * @return the number of the given R-group IDs that this usage contains
     */
    int getCommonCount(Collection<Integer> ids) {
        return (int) ids.stream().distinct().filter(rgroupIds::contains).count();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RgroupUsage && rgroupIds.equals(((RgroupUsage) o).rgroupIds);
    }

    @Override
    public int hashCode() {
        return rgroupIds.hashCode();
    }
}

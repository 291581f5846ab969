// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util.rgmol;

import java.util.*;
import beldetia.struc.RgMolecule;

public class RgMolChecker {
    /** Indices of the R-groups whose occurrence range allows 0 occurrences. */
    public static Set<Integer> getRGroupsWithOptionalOccurrence(RgMolecule markush) {
        Set<Integer> result = new LinkedHashSet<>();
        for (int i = 0; i < markush.getRgroupCount(); i++) {
            if (new OccurrenceParser(markush.getRlogicRange(i)).test(0)) {
                result.add(i);
            }
        }
        return result;
    }
}

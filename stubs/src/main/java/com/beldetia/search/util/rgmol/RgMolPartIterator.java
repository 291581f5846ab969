// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util.rgmol;

import java.util.*;
import beldetia.struc.RgMolecule;

/** The root, then each member of each R-group in index order. */
public class RgMolPartIterator {
    private final Iterator<RgMolPart> parts;

    public RgMolPartIterator(RgMolecule markush) {
        List<RgMolPart> list = new ArrayList<>();
        list.add(new RgMolPart(markush.getRoot(), 0, true));
        for (int i = 0; i < markush.getRgroupCount(); i++) {
            for (int j = 0; j < markush.getRgroupMemberCount(i); j++) {
                list.add(new RgMolPart(markush.getRgroupMember(i, j), markush.getRgroupId(i), false));
            }
        }
        parts = list.iterator();
    }

    public boolean hasNext() { return parts.hasNext(); }
    public RgMolPart next() { return parts.next(); }
}

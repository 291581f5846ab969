// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util.rgmol;

import java.util.*;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class RgroupAttachmentChecker {
    /** PERMISSIVE: members with attachment points are left as they are; STRICT: missing orders are added. */
    public enum CheckingMode {
        STRICT, PERMISSIVE;
    }

    /** One atom besides attachment points, all attachment points on it. */
    public static boolean isSimpleFragment(Molecule fragment) {
        List<MolAtom> heavy = new ArrayList<>();
        for (MolAtom a : fragment.atoms()) {
            if (a.getAtno() != 138) {
                heavy.add(a);
            }
        }
        return heavy.size() == 1 && fragment.atoms().stream()
                .filter(a -> a.getAtno() == 138)
                .allMatch(a -> a.getBondCount() == 1 && a.getLigand(0) == heavy.get(0));
    }

    /** A non-empty R-group whose members are all simple. */
    public static boolean isSimpleRgroup(List<Molecule> members) {
        return !members.isEmpty() && members.stream().allMatch(RgroupAttachmentChecker::isSimpleFragment);
    }
}

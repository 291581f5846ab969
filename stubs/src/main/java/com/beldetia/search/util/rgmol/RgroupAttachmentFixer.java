// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util.rgmol;

import java.util.*;
import java.util.stream.Collectors;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

/**
 * Gives R-group members the attachment points their R-atoms need: as many as the most bonds of an
 * R-atom of the group (2 for a bridge), on the first atom, the last atom, then further atoms.
 */
public class RgroupAttachmentFixer {
    public static void addAttachmentPoints(RgMolecule markush, int rgroupId, List<Molecule> members, RgroupAttachmentChecker.CheckingMode mode) {
        int needed = neededCount(markush, rgroupId);
        for (Molecule member : members) {
            Set<Integer> orders = attachments(member).stream()
                    .map(MolAtom::getRgroupAttachmentPointOrder).collect(Collectors.toSet());
            if (!orders.isEmpty() && mode == RgroupAttachmentChecker.CheckingMode.PERMISSIVE) {
                continue;
            }
            List<MolAtom> sites = sites(member);
            if (sites.isEmpty()) {
                continue;
            }
            for (int order = 1, k = 0; order <= needed; order++) {
                if (!orders.contains(order)) {
                    sites.get(Math.min(k++, sites.size() - 1)).addRgroupAttachmentPoint(order, bondType(markush, rgroupId, order));
                }
            }
        }
    }

    /** Adds missing attachment points; with fixBonds, attachment bonds also get the type of their R-atom bond. */
    public static void fix(RgMolecule markush, int rgroupId, List<Molecule> members, RgroupAttachmentChecker.CheckingMode mode, boolean fixBonds) {
        addAttachmentPoints(markush, rgroupId, members, mode);
        if (fixBonds) {
            for (Molecule member : members) {
                for (MolAtom ap : attachments(member)) {
                    if (ap.getBondCount() == 1) {
                        ap.getBond(0).setType(bondType(markush, rgroupId, ap.getRgroupAttachmentPointOrder()));
                    }
                }
            }
        }
    }

    private static List<MolAtom> attachments(Molecule member) {
        return member.atoms().stream().filter(a -> a.getAtno() == 138).collect(Collectors.toList());
    }

    /** First atom, last atom, then the others; atoms with implicit hydrogens first. */
    private static List<MolAtom> sites(Molecule member) {
        List<MolAtom> heavy = member.atoms().stream().filter(a -> a.getAtno() != 138).collect(Collectors.toList());
        List<MolAtom> ordered = new ArrayList<>();
        if (!heavy.isEmpty()) {
            ordered.add(heavy.get(0));
            if (heavy.size() > 1) {
                ordered.add(heavy.get(heavy.size() - 1));
            }
            ordered.addAll(heavy.subList(1, Math.max(1, heavy.size() - 1)));
        }
        ordered.sort(Comparator.comparing(a -> a.getImplicitHcount() == 0));
        return ordered;
    }

    private static List<MolAtom> ratoms(RgMolecule markush, int rgroupId) {
        return markush.atoms().stream()
                .filter(a -> a.getAtno() == 134 && a.getRgroup() == rgroupId)
                .collect(Collectors.toList());
    }

    private static int neededCount(RgMolecule markush, int rgroupId) {
        int needed = ratoms(markush, rgroupId).stream().mapToInt(MolAtom::getBondCount).max().orElse(1);
        for (RgroupBridgeId bridge : markush.getRgroupBridgeIds()) {
            if (markush.getRgroupId(bridge) == rgroupId) {
                needed = Math.max(needed, 2);
            }
        }
        return Math.max(needed, 1);
    }

    /** Type of the R-atom bond that pairs with the attachment point order; single if none or not 1..3. */
    private static int bondType(RgMolecule markush, int rgroupId, int order) {
        for (MolAtom r : ratoms(markush, rgroupId)) {
            if (r.getBondCount() >= order) {
                int type = r.getBond(order - 1).getType();
                return type >= 1 && type <= 3 ? type : MolBond.SINGLE;
            }
        }
        return MolBond.SINGLE;
    }
}

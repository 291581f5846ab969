// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration;

import static beldetia.enumeration.MarkushEnumeratorFactory.*;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import com.beldetia.search.util.rgmol.OccurrenceParser;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Depth-first, lazy enumeration: each step takes one variable feature of a partial structure
 * (an R-atom first, then link nodes, repeating units, multicenters, lists, query bonds, halogen
 * groups) and replaces it by each of its choices. Finished structures are checked against the
 * R-logic. nextElement() gives null when nothing is left.
 */
final class MarkushEnumerator implements MolEnumerator {

    /** A partial structure, with the number of substituted R-atoms per R-group id met so far. */
    private record State(Molecule mol, Map<Integer, Integer> used) {
        State with(Molecule m, int... idAndCount) {
            Map<Integer, Integer> u = new HashMap<>(used);
            for (int k = 0; k < idAndCount.length; k += 2) {
                u.merge(idAndCount[k], idAndCount[k + 1], Integer::sum);
            }
            return new State(m, u);
        }
    }

    private static final int[] HALOGENS = {9, 17, 35, 53};

    private final RgMolecule rg;
    private final int features;
    private final boolean homology;
    private final Deque<State> stack = new ArrayDeque<>();
    private Molecule next;

    MarkushEnumerator(Molecule mol, int features, boolean homology) {
        this.rg = mol instanceof RgMolecule ? (RgMolecule) mol : null;
        this.features = features;
        this.homology = homology;
        stack.push(new State((rg != null ? rg.getRoot() : mol).clone(), Map.of()));
    }

    @Override
    public boolean hasMoreElements() {
        advance();
        return next != null;
    }

    @Override
    public Molecule nextElement() {
        advance();
        Molecule result = next;
        next = null;
        return result;
    }

    private void advance() {
        while (next == null && !stack.isEmpty()) {
            State s = stack.pop();
            List<State> children = expand(s);
            if (children == null) {
                if (satisfiesRlogic(s)) {
                    next = s.mol;
                }
            } else {
                for (int i = children.size() - 1; i >= 0; i--) {
                    stack.push(children.get(i));
                }
            }
        }
    }

    private boolean has(int feature) {
        return (features & feature) != 0;
    }

    /** The choices for the first variable feature, or null if the structure has none left. */
    private List<State> expand(State s) {
        Molecule mol = s.mol;
        List<State> out = new ArrayList<>();
        if (rg != null) {
            for (int i = 0; i < mol.getAtomCount() && out.isEmpty(); i++) {
                if (mol.getAtom(i).getAtno() == MolAtom.RGROUP) {
                    expandRatom(s, i, out);
                }
            }
        }
        for (int i = 0; i < mol.getAtomCount() && out.isEmpty(); i++) {
            MolAtom a = mol.getAtom(i);
            if (has(LINK_NODE) && a.isLinkNode() && a.getLinkNodeOuterAtom(0) >= 0 && a.getLinkNodeOuterAtom(1) >= 0) {
                for (int n = a.getMinRepetitions(); n <= a.getMaxRepetitions(); n++) {
                    Molecule m = mol.clone();
                    expandLinkNode(m, m.getAtom(i), n);
                    out.add(s.with(m));
                }
            }
        }
        for (int k = 0; k < mol.getSgroupCount() && out.isEmpty(); k++) {
            Sgroup sg = mol.getSgroup(k);
            if (has(REPEATING_UNIT) && sg instanceof RepeatingUnitSgroup) {
                int[] range = repetitionRange(sg.getSubscript());
                for (int n = range[0]; n <= range[1]; n++) {
                    Molecule m = mol.clone();
                    expandRepeatingUnit(m, (RepeatingUnitSgroup) m.getSgroup(k), n);
                    out.add(s.with(m));
                }
            } else if (has(MULTICENTER) && sg instanceof MulticenterSgroup) {
                for (MolAtom position : sg.getAtomArray()) {
                    if (position.getAtno() != 137) {
                        Molecule m = mol.clone();
                        expandMulticenter(m, (MulticenterSgroup) m.getSgroup(k), m.getAtom(mol.indexOf(position)));
                        out.add(s.with(m));
                    }
                }
            }
        }
        for (int i = 0; i < mol.getAtomCount() && out.isEmpty(); i++) {
            MolAtom a = mol.getAtom(i);
            int[] atnos = has(ATOM_LIST) && a.getAtno() == MolAtom.LIST ? a.getList()
                    : homology && a.getAtno() == MolAtom.PSEUDO && HomologyGroup.get(a.getAliasstr()) == HomologyGroup.HALOGEN ? HALOGENS
                    : new int[0];
            for (int z : atnos) {
                Molecule m = mol.clone();
                m.getAtom(i).setAtno(z);
                m.getAtom(i).setAliasstr(null);
                out.add(s.with(m));
            }
        }
        for (int j = 0; j < mol.getBondCount() && out.isEmpty() && has(BOND_LIST); j++) {
            int type = mol.getBond(j).getType();
            int[] types = type == 5 ? new int[] {1, 2} : type == 6 ? new int[] {1, 4} : type == 7 ? new int[] {2, 4} : new int[0];
            for (int t : types) {
                Molecule m = mol.clone();
                m.getBond(j).setType(t);
                out.add(s.with(m));
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** Members of the R-atom's group, hydrogen where the R-logic allows it, and members of bridges to a partner R-atom. */
    private void expandRatom(State s, int i, List<State> out) {
        Molecule mol = s.mol;
        int id = mol.getAtom(i).getRgroup();
        int gi = rg.findRgroupIndex(id);
        if (gi >= 0) {
            for (int j = 0; j < rg.getRgroupMemberCount(gi); j++) {
                Molecule m = mol.clone();
                ExpansionUtil.insertRgroupMember(m, m.getAtom(i), rg.getRgroupMember(gi, j).clone(), true);
                out.add(s.with(m, id, 1));
            }
            if (!rg.getRlogicRange(gi).isEmpty()) {
                Molecule m = mol.clone();
                m.removeAtom(i);
                out.add(s.with(m, id, 0));
            }
        }
        for (RgroupBridgeId bridge : rg.getRgroupBridgeIds()) {
            int bi = rg.findRgroupIndex(rg.getRgroupId(bridge));
            int other = bridge.getRgroupId1() == id ? bridge.getRgroupId2() : bridge.getRgroupId2() == id ? bridge.getRgroupId1() : -1;
            int partner = -1;
            for (int p = 0; p < mol.getAtomCount() && other >= 0; p++) {
                if (mol.getAtom(p).getAtno() == MolAtom.RGROUP && mol.getAtom(p).getRgroup() == other) {
                    partner = p;
                }
            }
            if (bi < 0 || partner < 0) {
                continue;
            }
            for (int j = 0; j < rg.getRgroupMemberCount(bi); j++) {
                Molecule m = mol.clone();
                // the bridge's first attachment point goes where the R-atom of its first R-group is
                MolAtom r1 = m.getAtom(bridge.getRgroupId1() == id ? i : partner);
                MolAtom r2 = m.getAtom(bridge.getRgroupId1() == id ? partner : i);
                MolAtom joint = new MolAtom(MolAtom.RGROUP);
                joint.setXYZ((r1.getX() + r2.getX()) / 2, (r1.getY() + r2.getY()) / 2, 0);
                m.add(joint);
                m.add(r1.getBond(0).cloneBond(r1.getLigand(0), joint));
                m.add(r2.getBond(0).cloneBond(r2.getLigand(0), joint));
                m.removeAtom(r1);
                m.removeAtom(r2);
                ExpansionUtil.insertRgroupMember(m, joint, rg.getRgroupMember(bi, j).clone(), true);
                out.add(s.with(m, id, 1, other, 1));
            }
        }
    }

    /** Occurrence ranges hold for every R-group met; "if this then that" needs the dependent group substituted. */
    private boolean satisfiesRlogic(State s) {
        for (int gi = 0; rg != null && gi < rg.getRgroupCount(); gi++) {
            Integer n = s.used.get(rg.getRgroupId(gi));
            String range = rg.getRlogicRange(gi);
            if (n != null && !range.isEmpty() && !new OccurrenceParser(range).test(n)) {
                return false;
            }
            int flags = rg.getRlogic(gi);
            if ((flags & 0x8000) != 0 && n != null && n > 0 && s.used.getOrDefault((flags & 0x7fff0000) >> 16, 0) == 0) {
                return false;
            }
        }
        return true;
    }

    static int[] repetitionRange(String subscript) {
        String[] parts = subscript == null ? new String[0] : subscript.trim().split("-");
        try {
            int min = Integer.parseInt(parts[0].trim());
            return new int[] {min, parts.length > 1 ? Integer.parseInt(parts[1].trim()) : min};
        } catch (RuntimeException e) { // "n" and the like: one repetition
            return new int[] {1, 1};
        }
    }

    private static void expandLinkNode(Molecule m, MolAtom node, int n) {
        MolAtom outer0 = node.getLigand(node.getLinkNodeOuterAtom(0));
        MolAtom outer1 = node.getLigand(node.getLinkNodeOuterAtom(1));
        MolBond tail = node.getBondTo(outer1);
        node.setMinRepetitions(1);
        node.setMaxRepetitions(1);
        node.setLinkNodeOuterAtom(0, -1);
        node.setLinkNodeOuterAtom(1, -1);
        Set<MolAtom> unit = new HashSet<>(List.of(node));
        Deque<MolAtom> queue = new ArrayDeque<>(unit);
        while (!queue.isEmpty()) {
            queue.poll().ligands().stream().filter(a -> a != outer0 && a != outer1 && unit.add(a)).forEach(queue::add);
        }
        repeat(m, List.copyOf(unit), node, node, tail, n);
    }

    private static void expandRepeatingUnit(Molecule m, RepeatingUnitSgroup unit, int n) {
        List<MolAtom> atoms = Arrays.asList(unit.getAtomArray());
        MolBond[][] crossing = ExpansionUtil.getXBonds(unit);
        m.ungroupSgroup(unit);
        if (crossing[0].length != 1 || crossing[1].length != 1) {
            return;
        }
        MolBond head = crossing[0][0];
        MolBond tail = crossing[1][0];
        MolAtom first = atoms.contains(head.getAtom1()) ? head.getAtom1() : head.getAtom2();
        MolAtom last = atoms.contains(tail.getAtom1()) ? tail.getAtom1() : tail.getAtom2();
        if (n == 0) {
            MolAtom before = head.getOtherAtom(first);
            MolAtom after = tail.getOtherAtom(last);
            atoms.forEach(m::removeAtom);
            m.add(head.cloneBond(before, after));
        } else {
            repeat(m, atoms, first, last, tail, n);
        }
    }

    /** Chains n copies of the unit (the original first): each copy's head takes the previous copy's tail bond. */
    private static void repeat(Molecule m, List<MolAtom> unit, MolAtom head, MolAtom tail, MolBond tailBond, int n) {
        MolAtom end = tailBond.getOtherAtom(tail);
        List<MolBond> internal = m.bonds().stream()
                .filter(b -> unit.contains(b.getAtom1()) && unit.contains(b.getAtom2())).collect(Collectors.toList());
        double dx = end.getX() - head.getX();
        double dy = end.getY() - head.getY();
        MolAtom last = tail;
        for (int i = 1; i < n; i++) {
            Map<MolAtom, MolAtom> copy = new HashMap<>();
            for (MolAtom a : unit) {
                MolAtom c = a.clone();
                c.setXYZ(a.getX() + i * dx, a.getY() + i * dy, a.getZ());
                m.add(c);
                copy.put(a, c);
            }
            internal.forEach(b -> m.add(b.cloneBond(copy.get(b.getAtom1()), copy.get(b.getAtom2()))));
            m.add(tailBond.cloneBond(last, copy.get(head)));
            last = copy.get(tail);
        }
        if (last != tail) {
            m.removeBond(tailBond);
            m.add(tailBond.cloneBond(last, end));
        }
    }

    private static void expandMulticenter(Molecule m, MulticenterSgroup group, MolAtom position) {
        MolAtom centre = group.getCentralAtom();
        List<MolBond> bonds = new ArrayList<>(centre.bonds());
        m.ungroupSgroup(group);
        for (MolBond b : bonds) {
            m.add(b.getAtom1() == centre ? b.cloneBond(position, b.getAtom2()) : b.cloneBond(b.getAtom1(), position));
        }
        m.removeAtom(centre);
    }
}

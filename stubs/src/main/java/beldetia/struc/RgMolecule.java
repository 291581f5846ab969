// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;

/**
 * A Markush structure: a root molecule and R-groups addressed by index, each with its id, ordered
 * members, R-logic and an optional bridge. Counts, editing, properties and Sgroups act on the
 * root (this object shares the root's content); {@link #getAtom}, {@link #getBond},
 * {@link #indexOf(MolAtom)}, {@link #atoms()} and {@link #bonds()} see the graph union: root
 * first, then the members in R-group and member order.
 */
public class RgMolecule extends Molecule {

    private static final class Rgroup {
        final int id;
        final List<Molecule> members = new ArrayList<>();
        int rlogic;
        String range = "";
        RgroupBridgeId bridge;

        Rgroup(int id) {
            this.id = id;
            this.rlogic = id;
        }
    }

    private Molecule root;
    private final List<Rgroup> rgroups = new ArrayList<>();
    private long ownChanges;

    public RgMolecule() { this(new Molecule()); }
    public RgMolecule(Molecule root) { setRoot(root); }

    public Molecule getRoot() { return root; }
    public void setRoot(Molecule root) {
        this.root = root;
        this.d = root.d;
        root.container = this;
        ownChanges++;
    }

    /** Root and members, root first. */
    List<Molecule> parts() {
        List<Molecule> parts = new ArrayList<>();
        parts.add(root);
        for (Rgroup g : rgroups) {
            parts.addAll(g.members);
        }
        return parts;
    }

    /** Deep copy of root, members, R-logic and bridges. */
    public RgMolecule clone() {
        RgMolecule m = new RgMolecule(root.clone());
        for (Rgroup g : rgroups) {
            Rgroup c = new Rgroup(g.id);
            c.rlogic = g.rlogic;
            c.range = g.range;
            c.bridge = g.bridge;
            for (Molecule member : g.members) {
                Molecule mc = member.clone();
                mc.container = m;
                c.members.add(mc);
            }
            m.rgroups.add(c);
        }
        return m;
    }

    public Molecule cloneMoleculeWithDocument() {
        RgMolecule m = clone();
        copyDocumentTo(m);
        return m;
    }

    public int getRgroupCount() { return rgroups.size(); }
    public int getRgroupId(int index) { return rgroups.get(index).id; }
    /** Id of the R-group that is the given bridge, -1 if none. */
    public int getRgroupId(RgroupBridgeId bridgeId) {
        for (Rgroup g : rgroups) {
            if (bridgeId.equals(g.bridge)) {
                return g.id;
            }
        }
        return -1;
    }
    /** Members of the R-group at the index; 0 past the last R-group. */
    public int getRgroupMemberCount(int index) { return index < rgroups.size() ? rgroups.get(index).members.size() : 0; }
    public Molecule getRgroupMember(int index, int member) { return rgroups.get(index).members.get(member); }
    public List<RgroupBridgeId> getRgroupBridgeIds() {
        List<RgroupBridgeId> ids = new ArrayList<>();
        for (Rgroup g : rgroups) {
            if (g.bridge != null) {
                ids.add(g.bridge);
            }
        }
        return ids;
    }
    public int getRgroupBridgeCount() { return getRgroupBridgeIds().size(); }
    /** The bridge the R-group at the index stands for, null if none. */
    public RgroupBridgeId findRgroupBridgeId(int index) { return rgroups.get(index).bridge; }

    void setRgroupBridge(int index, RgroupBridgeId bridgeId) {
        rgroups.get(index).bridge = bridgeId;
        ownChanges++;
    }

    /** Appends a member to the R-group with the id, creating the R-group; returns its index. */
    public int addRgroup(int id, Molecule member) {
        int index = findRgroupIndex(id);
        if (index < 0) {
            rgroups.add(new Rgroup(id));
            index = rgroups.size() - 1;
        }
        rgroups.get(index).members.add(member);
        member.container = this;
        ownChanges++;
        return index;
    }
    /** Index of the R-group with the id, -1 if none. */
    public int findRgroupIndex(int id) {
        for (int i = 0; i < rgroups.size(); i++) {
            if (rgroups.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }
    public String getRlogicRange(int index) { return rgroups.get(index).range; }
    public int getRlogic(int index) { return rgroups.get(index).rlogic; }
    public void setRlogic(int index, int flags) { rgroups.get(index).rlogic = flags; ownChanges++; }
    public void setRlogicRange(int index, String range) { rgroups.get(index).range = range; ownChanges++; }

    /** Removes the members at the given positions; an R-group left without members is removed. */
    public void removeRgroupMembers(int index, int[] members) {
        if (members.length == 0) {
            return;
        }
        Rgroup g = rgroups.get(index);
        int[] sorted = members.clone();
        Arrays.sort(sorted);
        for (int k = sorted.length - 1; k >= 0; k--) {
            if (k == sorted.length - 1 || sorted[k] != sorted[k + 1]) {
                g.members.remove(sorted[k]).container = null;
            }
        }
        if (g.members.isEmpty()) {
            rgroups.remove(index);
        }
        ownChanges++;
    }

    // ---- graph union ----

    public List<MolAtom> atoms() {
        List<MolAtom> all = new ArrayList<>();
        parts().forEach(p -> all.addAll(p.d.atoms));
        return Collections.unmodifiableList(all);
    }
    public List<MolBond> bonds() {
        List<MolBond> all = new ArrayList<>();
        parts().forEach(p -> all.addAll(p.d.bonds));
        return Collections.unmodifiableList(all);
    }
    public MoleculeGraph getGraphUnion() { return new MoleculeGraph(atoms(), bonds(), getDim()); }
    /** Atom i of the graph union. */
    public MolAtom getAtom(int i) {
        for (Molecule p : parts()) {
            if (i < p.d.atoms.size()) {
                return p.d.atoms.get(i);
            }
            i -= p.d.atoms.size();
        }
        throw new IndexOutOfBoundsException("atom index " + i);
    }
    /** Bond i of the graph union. */
    public MolBond getBond(int i) {
        for (Molecule p : parts()) {
            if (i < p.d.bonds.size()) {
                return p.d.bonds.get(i);
            }
            i -= p.d.bonds.size();
        }
        throw new IndexOutOfBoundsException("bond index " + i);
    }
    /** Index of the atom in the graph union, -1 if absent. */
    public int indexOf(MolAtom atom) {
        int offset = 0;
        for (Molecule p : parts()) {
            int i = p.indexOf(atom);
            if (i >= 0) {
                return offset + i;
            }
            offset += p.d.atoms.size();
        }
        return -1;
    }
    public int indexOf(MolBond bond) {
        int offset = 0;
        for (Molecule p : parts()) {
            int i = p.indexOf(bond);
            if (i >= 0) {
                return offset + i;
            }
            offset += p.d.bonds.size();
        }
        return -1;
    }

    // ---- operations on every part ----

    public boolean isEmpty() { return root.isEmpty() && rgroups.isEmpty(); }
    public boolean isQuery() { return parts().stream().anyMatch(Molecule::isQuery); }
    public void setDim(int dim) { parts().forEach(p -> p.d.dim = dim); }
    public long getGrinvCC() {
        long cc = ownChanges;
        for (Molecule p : parts()) {
            cc += p.getGrinvCC();
        }
        return cc;
    }
    public boolean aromatize() { return aromatize(0); }
    public boolean aromatize(int method) {
        boolean changed = false;
        for (Molecule p : parts()) {
            changed |= CdkBridge.aromatize(p);
        }
        return changed;
    }
    public boolean dearomatize() {
        boolean changed = false;
        for (Molecule p : parts()) {
            changed |= CdkBridge.dearomatize(p);
        }
        return changed;
    }
    public int valenceCheck() { return parts().stream().mapToInt(Molecule::valenceCheck).sum(); }
    public void ungroupSgroups() { parts().forEach(Molecule::ungroupSgroups); }
    public boolean expandSgroups() {
        boolean changed = false;
        for (Molecule p : parts()) {
            changed |= p.expandSgroups();
        }
        return changed;
    }
    public boolean contractSgroups() {
        boolean changed = false;
        for (Molecule p : parts()) {
            changed |= p.contractSgroups();
        }
        return changed;
    }
    public void setAtomSetSeqs(int seq) { parts().forEach(p -> p.d.atoms.forEach(a -> a.setSetSeq(seq))); }
    public void setBondSetSeqs(int seq) { parts().forEach(p -> p.d.bonds.forEach(b -> b.setSetSeq(seq))); }
}

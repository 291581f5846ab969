// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.*;

/** An editable molecule graph: atoms and bonds in insertion order, Sgroups and properties. */
public class Molecule extends MoleculeGraph {

    /** The content; an {@link RgMolecule} shares its root's. */
    static final class Data {
        final Molecule owner;
        final List<MolAtom> atoms = new ArrayList<>();
        final List<MolBond> bonds = new ArrayList<>();
        final List<Sgroup> sgroups = new ArrayList<>();
        final LinkedHashMap<String, Object> props = new LinkedHashMap<>();
        String name = "";
        int dim;
        long changeCount;
        MDocument document;
        boolean absStereo;
        boolean guiContracted;
        String inputFormat;

        Data(Molecule owner) {
            this.owner = owner;
        }
    }

    Data d;
    /** The R-group structure holding this molecule as root or member, if any. */
    Molecule container;

    public Molecule() {
        super(null, null, 0);
        d = new Data(this);
    }

    void changed() {
        d.changeCount++;
    }

    /** Deep copy: atoms, bonds, Sgroups, properties, coordinates (no document). */
    public Molecule clone() {
        Molecule m = new Molecule();
        copyTo(m);
        return m;
    }

    /** Copies this molecule's content into the empty molecule {@code m}. */
    void copyTo(Molecule m) {
        Map<MolAtom, MolAtom> atomMap = new IdentityHashMap<>();
        Map<MolBond, MolBond> bondMap = new IdentityHashMap<>();
        for (MolAtom a : d.atoms) {
            MolAtom c = a.clone();
            atomMap.put(a, c);
            m.add(c);
        }
        for (MolBond b : d.bonds) {
            MolBond c = b.cloneBond(atomMap.get(b.getAtom1()), atomMap.get(b.getAtom2()));
            bondMap.put(b, c);
            m.add(c);
        }
        for (Sgroup sg : d.sgroups) {
            m.d.sgroups.add(sg.copyFor(m, atomMap, bondMap));
        }
        m.d.props.putAll(d.props);
        m.d.name = d.name;
        m.d.dim = d.dim;
        m.d.absStereo = d.absStereo;
        m.d.guiContracted = d.guiContracted;
        m.d.inputFormat = d.inputFormat;
    }

    public List<MolAtom> atoms() { return Collections.unmodifiableList(d.atoms); }
    public List<MolBond> bonds() { return Collections.unmodifiableList(d.bonds); }
    public MPropertyContainer properties() { return new MPropertyContainer(d.props); }
    public int getDim() { return d.dim; }
    public void setDim(int dim) { d.dim = dim; }

    /** Moves all atoms, bonds and Sgroups of {@code other} into this molecule; {@code other} is left empty. */
    public void fuse(Molecule other) {
        for (MolAtom a : other.d.atoms) {
            a.parent = d.owner;
            d.atoms.add(a);
        }
        d.bonds.addAll(other.d.bonds);
        for (Sgroup sg : other.d.sgroups) {
            sg.parent = d.owner;
            d.sgroups.add(sg);
        }
        other.d.atoms.clear();
        other.d.bonds.clear();
        other.d.sgroups.clear();
        other.changed();
        changed();
    }

    public boolean isQuery() {
        return d.atoms.stream().anyMatch(MolAtom::isQuery) || d.bonds.stream().anyMatch(MolBond::isQuery);
    }
    public boolean isReaction() { return false; }

    public int getSgroupCount() { return d.sgroups.size(); }
    public Sgroup getSgroup(int i) { return d.sgroups.get(i); }
    public Sgroup[] getSgroupArray() { return d.sgroups.toArray(new Sgroup[0]); }
    public int indexOf(Sgroup sg) { return indexOfIdentity(d.sgroups, sg); }

    /** Adds the Sgroup to this molecule (once). */
    public void addSgroup(Sgroup sg, boolean unused) {
        if (indexOf(sg) < 0) {
            sg.parent = d.owner;
            d.sgroups.add(sg);
            changed();
        }
    }

    /** Puts the atom into the Sgroup (adding the Sgroup to this molecule) or, with false, takes it out. */
    public void setSgroupParent(MolAtom atom, Sgroup sg, boolean add) {
        if (add) {
            addSgroup(sg, true);
            if (indexOfIdentity(sg.atomList, atom) < 0) {
                sg.atomList.add(atom);
            }
        } else {
            sg.atomList.remove(atom);
        }
        changed();
    }

    /** Removes the Sgroup; its atoms stay. */
    public void ungroupSgroup(Sgroup sg) {
        if (d.sgroups.remove(sg)) {
            changed();
        }
    }
    public void ungroupSgroups() {
        if (!d.sgroups.isEmpty()) {
            d.sgroups.clear();
            changed();
        }
    }

    /** Number of atoms whose bonds exceed the allowed valence. */
    public int valenceCheck() {
        int errors = 0;
        for (MolAtom a : d.atoms) {
            if (Valences.hasValenceError(a)) {
                errors++;
            }
        }
        return errors;
    }

    public boolean aromatize() { return CdkBridge.aromatize(this); }
    public boolean aromatize(int method) { return CdkBridge.aromatize(this); }
    public boolean dearomatize() { return CdkBridge.dearomatize(this); }

    public void setGUIContracted(boolean contracted) { d.guiContracted = contracted; }

    /** Marks the superatom Sgroups expanded; the atoms are always present in the graph. */
    public boolean expandSgroups() { return setSuperatomState(1); }
    /** Marks the superatom Sgroups contracted (X state 2). */
    public boolean contractSgroups() { return setSuperatomState(2); }

    private boolean setSuperatomState(int state) {
        boolean changed = false;
        for (Sgroup sg : d.sgroups) {
            if (sg instanceof SuperatomSgroup && sg.xState != state) {
                sg.xState = state;
                changed = true;
            }
        }
        return changed;
    }

    public int getAtomCount() { return d.atoms.size(); }
    /** Number of atoms with the given atom code. */
    public int getAtomCount(int atno) {
        int n = 0;
        for (MolAtom a : d.atoms) {
            if (a.getAtno() == atno) {
                n++;
            }
        }
        return n;
    }
    public MolAtom getAtom(int i) { return d.atoms.get(i); }
    public MolAtom[] getAtomArray() { return atoms().toArray(new MolAtom[0]); }
    public int indexOf(MolAtom atom) { return atom != null && atom.parent == d.owner ? indexOfIdentity(d.atoms, atom) : -1; }
    public int indexOf(MolBond bond) { return indexOfIdentity(d.bonds, bond); }
    public int getBondCount() { return d.bonds.size(); }
    public MolBond getBond(int i) { return d.bonds.get(i); }
    public MoleculeGraph getGraphUnion() { return this; }
    public boolean isEmpty() { return d.atoms.isEmpty(); }

    public void setProperty(String key, String value) { setPropertyObject(key, value); }
    public void setProperty(String key, Object value) { setPropertyObject(key, value); }
    /** The property as a string, null if absent. */
    public String getProperty(String key) {
        Object v = d.props.get(key);
        return v == null ? null : v.toString();
    }
    public Object getPropertyObject(String key) { return d.props.get(key); }
    /** A null value removes the property. */
    public void setPropertyObject(String key, Object value) {
        if (value == null) {
            d.props.remove(key);
        } else {
            d.props.put(key, value);
        }
    }
    public int getPropertyCount() { return d.props.size(); }
    public String getPropertyKey(int i) { return new ArrayList<>(d.props.keySet()).get(i); }

    /** Number of connected components. */
    public int getFragCount(int type) {
        int[] ids = getFragIds(type);
        int max = -1;
        for (int id : ids) {
            max = Math.max(max, id);
        }
        return max + 1;
    }

    /** Component id of each atom, numbered 0, 1, ... in order of first atom. */
    public int[] getFragIds(int type) {
        int n = d.atoms.size();
        int[][] ctab = getCtab();
        int[] ids = new int[n];
        Arrays.fill(ids, -1);
        int next = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int s = 0; s < n; s++) {
            if (ids[s] >= 0) {
                continue;
            }
            ids[s] = next;
            queue.add(s);
            while (!queue.isEmpty()) {
                int i = queue.poll();
                for (int j : ctab[i]) {
                    if (ids[j] < 0) {
                        ids[j] = next;
                        queue.add(j);
                    }
                }
            }
            next++;
        }
        return ids;
    }

    /** Copies of the connected components, atoms in their original order. */
    public Molecule[] convertToFrags() {
        int count = getFragCount(0);
        int[] ids = getFragIds(0);
        Molecule copy = clone();
        Molecule[] frags = new Molecule[count];
        for (int f = 0; f < count; f++) {
            frags[f] = new Molecule();
            frags[f].d.dim = d.dim;
        }
        for (int i = 0; i < ids.length; i++) {
            MolAtom a = copy.d.atoms.get(i);
            a.parent = frags[ids[i]];
            frags[ids[i]].d.atoms.add(a);
        }
        for (MolBond b : copy.d.bonds) {
            ((Molecule) b.getAtom1().getParent()).d.bonds.add(b);
        }
        for (Sgroup sg : copy.d.sgroups) {
            if (sg.getAtomCount() > 0) {
                Molecule frag = (Molecule) sg.getAtom(0).getParent();
                sg.parent = frag;
                frag.d.sgroups.add(sg);
            }
        }
        return frags;
    }

    public void add(MolAtom atom) {
        atom.parent = d.owner;
        d.atoms.add(atom);
        changed();
    }
    public void add(MolBond bond) {
        d.bonds.add(bond);
        bond.getAtom1().bondList.add(bond);
        bond.getAtom2().bondList.add(bond);
        changed();
    }
    public void removeAtom(int i) { removeAtom(d.atoms.get(i)); }
    /** Removes the atom with its bonds and takes it out of the Sgroups. */
    public void removeAtom(MolAtom atom) {
        for (MolBond b : new ArrayList<>(atom.bondList)) {
            removeBond(b);
        }
        for (Sgroup sg : d.sgroups) {
            sg.removeAtom(atom);
        }
        int i = indexOfIdentity(d.atoms, atom);
        if (i >= 0) {
            d.atoms.remove(i);
            atom.parent = null;
            changed();
        }
    }
    public void removeBond(MolBond bond) {
        int i = indexOfIdentity(d.bonds, bond);
        if (i >= 0) {
            d.bonds.remove(i);
            bond.getAtom1().bondList.remove(bond);
            bond.getAtom2().bondList.remove(bond);
            changed();
        }
    }

    /** Change counter, increased by every edit of the graph. */
    public long getGrinvCC() { return d.changeCount; }
    public String getName() { return d.name; }
    public void setName(String name) { d.name = name == null ? "" : name; }

    /** Smallest set of smallest rings, atom indices in ring order. */
    public int[][] getSSSR() { return CdkBridge.sssr(this); }
    /** Neighbour atom indices of each atom, in bond order. */
    public int[][] getCtab() {
        Map<MolAtom, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < d.atoms.size(); i++) {
            index.put(d.atoms.get(i), i);
        }
        int[][] ctab = new int[d.atoms.size()][];
        for (int i = 0; i < ctab.length; i++) {
            List<MolBond> bl = d.atoms.get(i).bondList;
            ctab[i] = new int[bl.size()];
            for (int k = 0; k < bl.size(); k++) {
                ctab[i][k] = index.get(bl.get(k).getOtherAtom(d.atoms.get(i)));
            }
        }
        return ctab;
    }

    public double getMass() { return mass(d.atoms); }

    /** Hill formula with implicit hydrogens; atoms that are not elements are left out. */
    public String getFormula() {
        Map<String, Integer> counts = new TreeMap<>();
        for (MolAtom a : d.atoms) {
            if (a.getAtno() >= 1 && a.getAtno() <= 118) {
                counts.merge(a.getSymbol(), 1, Integer::sum);
            }
            if (a.getImplicitHcount() > 0) {
                counts.merge("H", a.getImplicitHcount(), Integer::sum);
            }
        }
        StringBuilder sb = new StringBuilder();
        if (counts.containsKey("C")) {
            appendCount(sb, "C", counts.remove("C"));
            if (counts.containsKey("H")) {
                appendCount(sb, "H", counts.remove("H"));
            }
        }
        counts.forEach((s, n) -> appendCount(sb, s, n));
        return sb.toString();
    }

    private static void appendCount(StringBuilder sb, String symbol, int n) {
        sb.append(symbol);
        if (n > 1) {
            sb.append(n);
        }
    }

    public void setAbsStereo(boolean abs) { d.absStereo = abs; }
    /** Nothing is cached. */
    public void clearCachedInfo(int what) { }
    public MDocument getDocument() { return d.document; }
    public void setInputFormat(String format) { d.inputFormat = format; }
    public Molecule cloneMoleculeWithDocument() {
        Molecule m = clone();
        copyDocumentTo(m);
        return m;
    }

    void copyDocumentTo(Molecule m) {
        if (d.document != null) {
            d.document.copyFor(m);
        }
    }

    public void setAtomSetSeqs(int seq) { d.atoms.forEach(a -> a.setSetSeq(seq)); }
    public void setBondSetSeqs(int seq) { d.bonds.forEach(b -> b.setSetSeq(seq)); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getFormula() + ", " + d.atoms.size() + " atoms]";
    }
}

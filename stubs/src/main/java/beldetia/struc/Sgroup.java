// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;

/** A group of atoms of a molecule with a type, subscript and superscript. */
public class Sgroup {
    protected Molecule parent;
    protected final List<MolAtom> atomList = new ArrayList<>();
    private final SgroupType type;
    private String subscript = "";
    private final String superscript = "";
    private int connectivity;
    int xState;

    public Sgroup() { this(null, SgroupType.GENERIC); }

    protected Sgroup(Molecule parent, SgroupType type) {
        this.parent = parent;
        this.type = type;
    }

    /** The molecule this Sgroup belongs to. */
    protected Molecule getParentMolecule() {
        return parent;
    }

    /** Copy for a cloned molecule, atoms mapped through {@code atomMap}. */
    protected Sgroup copyFor(Molecule mol, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        Sgroup sg = newInstance(mol);
        copyBaseTo(sg, atomMap);
        return sg;
    }

    /** An empty Sgroup of the same class for {@code mol}. */
    protected Sgroup newInstance(Molecule mol) {
        return new Sgroup(mol, type);
    }

    protected final void copyBaseTo(Sgroup sg, Map<MolAtom, MolAtom> atomMap) {
        for (MolAtom a : atomList) {
            sg.atomList.add(atomMap.get(a));
        }
        sg.subscript = subscript;
        sg.connectivity = connectivity;
        sg.xState = xState;
    }

    /** Called when the atom leaves the molecule. */
    protected void removeAtom(MolAtom atom) {
        atomList.remove(atom);
    }

    public MolAtom[] getAtomArray() { return atomList.toArray(new MolAtom[0]); }
    public int getAtomCount() { return atomList.size(); }
    public MolAtom getAtom(int i) { return atomList.get(i); }
    public boolean contains(MolAtom atom) { return MoleculeGraph.indexOfIdentity(atomList, atom) >= 0; }
    public Sgroup.SgroupType getSgroupType() { return type; }
    /** Nested Sgroups are not kept. */
    public int getChildSgroupCount() { return 0; }
    public void add(MolAtom atom) {
        if (!contains(atom)) {
            atomList.add(atom);
        }
    }
    public int getSubType() { return 0; }
    public int getConnectivity() { return connectivity; }
    public void setConnectivity(int connectivity) { this.connectivity = connectivity; }
    public String getSubscript() { return subscript; }
    public void setSubscript(String s) { this.subscript = s == null ? "" : s; }
    public String getSuperscript() { return superscript; }
    /** 2 = contracted, otherwise expanded or not applicable. */
    public int getXState() { return xState; }
    public enum SgroupType {
        SUPERATOM, MULTIPLE, SRU, MULTICENTER, GENERIC;
    }

}

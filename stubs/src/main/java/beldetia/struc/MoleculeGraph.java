// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;

/** A read-only graph of atoms and bonds; {@link Molecule} is the editable kind. */
public class MoleculeGraph {
    private final List<MolAtom> graphAtoms;
    private final List<MolBond> graphBonds;
    private final int graphDim;

    public MoleculeGraph() { this(new ArrayList<>(), new ArrayList<>(), 0); }

    MoleculeGraph(List<MolAtom> atoms, List<MolBond> bonds, int dim) {
        this.graphAtoms = atoms;
        this.graphBonds = bonds;
        this.graphDim = dim;
    }

    public List<MolAtom> atoms() { return Collections.unmodifiableList(graphAtoms); }
    public List<MolBond> bonds() { return Collections.unmodifiableList(graphBonds); }
    public int getDim() { return graphDim; }
    /** Molecular mass, implicit hydrogens included. */
    public double getMass() { return mass(atoms()); }
    public int indexOf(MolAtom atom) { return indexOfIdentity(atoms(), atom); }
    public int indexOf(MolBond bond) { return indexOfIdentity(bonds(), bond); }
    public int getAtomCount() { return atoms().size(); }
    public int getBondCount() { return bonds().size(); }
    public MolAtom getAtom(int i) { return atoms().get(i); }
    public MolBond getBond(int i) { return bonds().get(i); }

    static <T> int indexOfIdentity(List<T> list, T item) {
        for (int i = 0, n = list.size(); i < n; i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    static double mass(List<MolAtom> atoms) {
        double m = 0;
        double h = Valences.mass(1, 0);
        for (MolAtom a : atoms) {
            if (a.getAtno() >= 1 && a.getAtno() <= 118) {
                m += Valences.mass(a.getAtno(), a.getMassno());
            }
            m += a.getImplicitHcount() * h;
        }
        return m;
    }
}

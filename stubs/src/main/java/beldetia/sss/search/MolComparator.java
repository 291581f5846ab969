// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.sss.search;

import beldetia.struc.Molecule;

/** Extra atom condition of a search; the searcher sets query and target before comparing. */
public abstract class MolComparator {
    protected Molecule query;
    protected Molecule target;

    /** Atom indices are those of the query and the target, as searched. */
    public boolean compareAtoms(int queryAtom, int targetAtom) { return true; }
    public int getOrigQueryAtom(int index) { return index; }
    public int getOrigTargetAtom(int index) { return index; }
}

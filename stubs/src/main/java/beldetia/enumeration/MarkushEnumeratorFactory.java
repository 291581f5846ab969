// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Makes enumerators of Markush structures. The R-groups of an RgMolecule (with R-logic and bridges)
 * are always enumerated; the bits choose the other features: {@link #MULTICENTER},
 * {@link #ATOM_LIST}, {@link #BOND_LIST}, {@link #LINK_NODE}, {@link #REPEATING_UNIT}.
 */
public class MarkushEnumeratorFactory {
    static final int MULTICENTER = 1;
    static final int ATOM_LIST = 2;
    static final int BOND_LIST = 4;
    static final int LINK_NODE = 2048;
    static final int REPEATING_UNIT = 4096;

    private final int features;
    private boolean enumerateHomology;

    /** Enumerates every feature. */
    public MarkushEnumeratorFactory() {
        this(-1);
    }

    public MarkushEnumeratorFactory(int features) {
        this.features = features;
    }

    /** Whether atomic homology groups (halogen) are replaced by their atoms. */
    public void setEnumerateHomology(boolean enumerateHomology) {
        this.enumerateHomology = enumerateHomology;
    }

    public MolEnumerator createEnumerator(Molecule mol) {
        return new MarkushEnumerator(mol, features, enumerateHomology);
    }
}

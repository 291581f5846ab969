// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.util.stream.IntStream;

/** Homology groups stay pseudo atoms: the conversion keeps the molecule and maps every atom to itself. */
public class HomologyConversionUtil {
    private Molecule mol;

    public HomologyConversionUtil() {
    }

    public void setMarkConvertedAtoms(boolean mark) {
    }

    public void setEqualTranslationAtomNeeded(boolean needed) {
    }

    public void setMol(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getConvertedMol() {
        return mol;
    }

    /** Index in the input (graph union) for each atom of the converted molecule. */
    public int[] getMap() {
        return IntStream.range(0, mol.getGraphUnion().getAtomCount()).toArray();
    }

    /** True for R-atoms made from homology groups; this conversion makes none. */
    public static boolean isHomologyRAtom(MolAtom atom) {
        return false;
    }
}

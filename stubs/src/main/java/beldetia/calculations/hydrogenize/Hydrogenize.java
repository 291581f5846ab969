// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.calculations.hydrogenize;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.util.ArrayList;

public class Hydrogenize {
    /**
     * Removes the plain hydrogen atoms bonded to one non-hydrogen atom (in every part of a Markush);
     * they become implicit hydrogens of that atom.
     */
    public static void convertExplicitHToImplicit(Molecule mol) {
        for (MolAtom h : new ArrayList<>(mol.getGraphUnion().atoms())) {
            if (h.isPlainHydrogen() && h.getBondCount() == 1 && h.getLigand(0).getAtno() != 1) {
                ((Molecule) h.getParent()).removeAtom(h);
            }
        }
    }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.calculations.clean.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.util.List;

public class Fixer2D {
    /** Lays the molecule out anew when two of its atoms sit on the same spot. */
    public static void fixStructure(Molecule mol) {
        List<MolAtom> atoms = mol.atoms();
        for (int i = 0; i < atoms.size(); i++) {
            for (int j = i + 1; j < atoms.size(); j++) {
                if (Math.hypot(atoms.get(i).getX() - atoms.get(j).getX(), atoms.get(i).getY() - atoms.get(j).getY()) < 0.1) {
                    Cleaner.clean(mol, 2);
                    return;
                }
            }
        }
    }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class AromUtil {
    /** Aromatizes a member that is about to replace an R-atom with aromatic bonds, so that it fits the aromatic scaffold. */
    public static void aromatize(MolAtom rAtom, Molecule member) {
        if (rAtom.bonds().stream().anyMatch(b -> b.getType() == MolBond.AROMATIC)) {
            member.aromatize();
        }
    }
}

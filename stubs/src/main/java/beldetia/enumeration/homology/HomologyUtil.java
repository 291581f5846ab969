// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class HomologyUtil {
    public static boolean isHomology(String alias) {
        return HomologyGroup.get(alias) != null;
    }

    /** True if the molecule, or for a Markush any of its parts, holds a pseudo atom naming a homology group. */
    public static boolean containsHomology(Molecule mol) {
        return mol.getGraphUnion().atoms().stream()
                .anyMatch(a -> a.getAtno() == MolAtom.PSEUDO && isHomology(a.getAliasstr()));
    }
}

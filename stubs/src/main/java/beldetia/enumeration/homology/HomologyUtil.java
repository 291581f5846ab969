// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.util.Locale;
import java.util.Set;

public class HomologyUtil  {
    /** Generic group names that have no group of their own here. */
    private static final Set<String> OTHER_GROUPS = Set.of("alkenyl", "alkynyl", "aryl", "carboaryl", "carbocyclyl",
            "carboalicyclyl", "anygroup", "unknowngroup");

    public static boolean isHomology(String alias) {
        return alias != null && (HomologyGroup.get(alias) != null
                || OTHER_GROUPS.contains(alias.trim().toLowerCase(Locale.ENGLISH)));
    }

    /** True if the molecule, or for a Markush any of its parts, holds a pseudo atom naming a homology group. */
    public static boolean containsHomology(Molecule mol) {
        return mol.getGraphUnion().atoms().stream()
                .anyMatch(a -> a.getAtno() == MolAtom.PSEUDO && isHomology(a.getAliasstr()));
    }
}

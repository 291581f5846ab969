// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import com.beldetia.search.util.rgmol.OccurrenceParser;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class MarkushChecker {
    public static boolean containsMulticenter(Molecule mol) {
        return ExpansionUtilHelper.containsMulticenter(mol);
    }

    public static boolean containsRepeatingUnit(Molecule mol) {
        return ExpansionUtilHelper.containsRepeatingUnit(mol);
    }

    public static boolean containsLinkNode(Molecule mol) {
        return mol.atoms().stream().anyMatch(MolAtom::isLinkNode);
    }

    /** Indices of the R-groups whose occurrence range admits zero substituted R-atoms. */
    public static Set<Integer> getRGroupsWithOptionalOccurrence(RgMolecule markush) {
        return IntStream.range(0, markush.getRgroupCount())
                .filter(i -> !markush.getRlogicRange(i).isEmpty() && new OccurrenceParser(markush.getRlogicRange(i)).test(0))
                .boxed().collect(Collectors.toSet());
    }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import java.util.Arrays;

public class ExpansionUtilHelper {
    public static boolean containsMulticenter(Molecule mol) {
        return Arrays.stream(mol.getSgroupArray()).anyMatch(s -> s instanceof MulticenterSgroup);
    }

    public static boolean containsRepeatingUnit(Molecule mol) {
        return Arrays.stream(mol.getSgroupArray()).anyMatch(s -> s instanceof RepeatingUnitSgroup);
    }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.util.Comparator;

public class MolImportUtil {
    /** Adds an attachment point to the atom and places it where a new ligand fits best. */
    public static MolAtom addCleanedRgroupAttachmentPoint(MolAtom atom, int order, int bondType) {
        MolAtom ap = atom.addRgroupAttachmentPoint(order, bondType);
        CleanUtil.setBestLigandPosition(atom, ap);
        return ap;
    }

    /** The attachment point atoms of an R-group member, by attachment order. */
    public static MolAtom[] getAttachments(Molecule member) {
        return member.atoms().stream().filter(a -> a.getAtno() == 138)
                .sorted(Comparator.comparingInt(MolAtom::getRgroupAttachmentPointOrder))
                .toArray(MolAtom[]::new);
    }
}

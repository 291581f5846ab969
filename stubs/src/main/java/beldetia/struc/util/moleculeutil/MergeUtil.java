// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc.util.moleculeutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class MergeUtil {
    /**
     * Merges {@code removed} into {@code kept} (both in one molecule): {@code kept} takes over its
     * bonds (bonds between the two and duplicates are dropped), then {@code removed} is removed.
     */
    public static void mergeAtoms(MolAtom kept, MolAtom removed, boolean unused) {
        Molecule mol = (Molecule) removed.getParent();
        for (MolBond b : removed.getBondArray()) {
            MolAtom other = b.getOtherAtom(removed);
            if (other != kept && kept.getBondTo(other) == null) {
                mol.add(b.getAtom1() == removed ? b.cloneBond(kept, other) : b.cloneBond(other, kept));
            }
        }
        mol.removeAtom(removed);
    }
}

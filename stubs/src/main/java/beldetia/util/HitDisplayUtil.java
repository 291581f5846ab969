// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.util.HashSet;
import java.util.Set;

public class HitDisplayUtil {
    /**
     * Marks the hit in the target through set sequences: hit atoms get 1, other atoms 0; bonds of
     * the query's image get 0, other bonds 1. hit[i] is the target index of query atom i (or -1).
     */
    public static Molecule color(Molecule query, Molecule target, int[] hit, HitColoringAndAlignmentOptions options) {
        if (!options.isColoringEnabled()) {
            return target;
        }
        Set<MolAtom> hitAtoms = new HashSet<>();
        for (int t : hit) {
            if (t >= 0) {
                hitAtoms.add(target.getAtom(t));
            }
        }
        target.atoms().forEach(a -> a.setSetSeq(hitAtoms.contains(a) ? 1 : 0));
        target.bonds().forEach(b -> b.setSetSeq(1));
        for (MolBond qb : query.bonds()) {
            int t1 = hit[query.indexOf(qb.getAtom1())];
            int t2 = hit[query.indexOf(qb.getAtom2())];
            MolBond tb = t1 >= 0 && t2 >= 0 ? target.getAtom(t1).getBondTo(target.getAtom(t2)) : null;
            if (tb != null) {
                tb.setSetSeq(0);
            }
        }
        return target;
    }
}

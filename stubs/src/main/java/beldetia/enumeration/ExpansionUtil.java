// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration;

import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExpansionUtil {
    /**
     * Replaces the R-atom of the target by the member: the member's attachment point of order k+1 is
     * dropped and the atom it was bonded to takes the R-atom's k-th bond (an R-atom bond
     * without attachment point goes to the member's first atom). The member's atoms move into the target.
     * With place2D the member is first turned and moved onto the R-atom's position.
     */
    public static void insertRgroupMember(Molecule target, MolAtom rAtom, Molecule member, boolean place2D) {
        List<MolBond> rBonds = new ArrayList<>(rAtom.bonds());
        MolAtom[] aps = MolImportUtil.getAttachments(member);
        MolAtom first = member.atoms().stream().filter(a -> a.getAtno() != 138).findFirst().orElse(null);
        MolAtom[] inner = new MolAtom[rBonds.size()];
        for (int k = 0; k < inner.length; k++) {
            inner[k] = k < aps.length ? aps[k].getLigand(0) : first;
        }
        if (place2D && inner.length > 0 && aps.length > 0) {
            place(member, rBonds.get(0).getOtherAtom(rAtom), rAtom, aps[0], inner[0]);
        }
        for (MolAtom ap : aps) {
            member.removeAtom(ap);
        }
        target.fuse(member);
        for (int k = 0; k < inner.length; k++) {
            MolBond b = rBonds.get(k);
            MolAtom ligand = b.getOtherAtom(rAtom);
            target.add(b.getAtom1() == rAtom ? b.cloneBond(inner[k], ligand) : b.cloneBond(ligand, inner[k]));
        }
        target.removeAtom(rAtom);
    }

    /** Turns the member so that ap->inner points like ligand->rAtom, then moves inner onto rAtom. */
    private static void place(Molecule member, MolAtom ligand, MolAtom rAtom, MolAtom ap, MolAtom inner) {
        double turn = Math.atan2(rAtom.getY() - ligand.getY(), rAtom.getX() - ligand.getX())
                - Math.atan2(inner.getY() - ap.getY(), inner.getX() - ap.getX());
        double cos = Math.cos(turn);
        double sin = Math.sin(turn);
        double cx = inner.getX();
        double cy = inner.getY();
        for (MolAtom a : member.atoms()) {
            double x = a.getX() - cx;
            double y = a.getY() - cy;
            a.setXYZ(rAtom.getX() + x * cos - y * sin, rAtom.getY() + x * sin + y * cos, a.getZ());
        }
    }

    /** Crossing bonds of a repeating unit: head bonds, then tail bonds (when unset, the first and second half of them). */
    public static MolBond[][] getXBonds(RepeatingUnitSgroup unit) {
        if (unit.getHeadCrossingBonds().length > 0 || unit.getTailCrossingBonds().length > 0) {
            return new MolBond[][] {unit.getHeadCrossingBonds(), unit.getTailCrossingBonds()};
        }
        MolBond[] crossing = unit.findCrossingBonds();
        int half = (crossing.length + 1) / 2;
        return new MolBond[][] {Arrays.copyOfRange(crossing, 0, half), Arrays.copyOfRange(crossing, half, crossing.length)};
    }
}

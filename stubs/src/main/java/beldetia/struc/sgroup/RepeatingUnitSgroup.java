// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc.sgroup;

import java.util.*;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/** Repeating unit (SRU): subscript "min-max", head and tail crossing bonds. */
public class RepeatingUnitSgroup extends beldetia.struc.Sgroup {
    private final int kind;
    private MolBond[] headCrossingBonds = new MolBond[0];
    private MolBond[] tailCrossingBonds = new MolBond[0];

    public RepeatingUnitSgroup(Molecule mol, int kind) {
        super(mol, SgroupType.SRU);
        this.kind = kind;
    }

    @Override protected Sgroup copyFor(Molecule mol, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        RepeatingUnitSgroup sg = new RepeatingUnitSgroup(mol, kind);
        copyBaseTo(sg, atomMap);
        sg.headCrossingBonds = Arrays.stream(headCrossingBonds).map(bondMap::get).filter(Objects::nonNull).toArray(MolBond[]::new);
        sg.tailCrossingBonds = Arrays.stream(tailCrossingBonds).map(bondMap::get).filter(Objects::nonNull).toArray(MolBond[]::new);
        return sg;
    }

    /** True if the atom is not in the unit. */
    public boolean isOuterAtom(MolAtom atom) { return !contains(atom); }

    /** Bonds of the molecule with exactly one end in the unit, in bond order. */
    public MolBond[] findCrossingBonds() {
        List<MolBond> result = new ArrayList<>();
        for (MolBond b : getParentMolecule().bonds()) {
            if (contains(b.getAtom1()) != contains(b.getAtom2())) {
                result.add(b);
            }
        }
        return result.toArray(new MolBond[0]);
    }

    public void setHeadCrossingBonds(MolBond[] bonds) { headCrossingBonds = bonds.clone(); }
    public void setTailCrossingBonds(MolBond[] bonds) { tailCrossingBonds = bonds.clone(); }
    public MolBond[] getHeadCrossingBonds() { return headCrossingBonds.clone(); }
    public MolBond[] getTailCrossingBonds() { return tailCrossingBonds.clone(); }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc.sgroup;

import java.util.*;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/** Multicentre group: a centre atom (137) standing for a bond to any one of the group's atoms. */
public class MulticenterSgroup extends beldetia.struc.Sgroup {
    private MolAtom centralAtom;

    public MulticenterSgroup(Molecule mol) { super(mol, SgroupType.MULTICENTER); }

    @Override protected Sgroup copyFor(Molecule mol, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        MulticenterSgroup sg = new MulticenterSgroup(mol);
        copyBaseTo(sg, atomMap);
        sg.centralAtom = centralAtom == null ? null : atomMap.get(centralAtom);
        return sg;
    }

    @Override protected void removeAtom(MolAtom atom) {
        super.removeAtom(atom);
        if (atom == centralAtom) {
            centralAtom = null;
        }
    }

    public MolAtom getCentralAtom() { return centralAtom; }

    /** Adds a centre atom (137) at the middle of the group's atoms, to the molecule and the group. */
    public void addCentralAtom() {
        MolAtom c = new MolAtom(137);
        double x = 0, y = 0;
        int n = getAtomCount();
        for (int i = 0; i < n; i++) {
            x += getAtom(i).getX();
            y += getAtom(i).getY();
        }
        c.setXYZ(n > 0 ? x / n : 0, n > 0 ? y / n : 0, 0);
        getParentMolecule().add(c);
        add(c);
        centralAtom = c;
    }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/** Abbreviated group (superatom); its atoms stay in the molecule, the subscript is its label. */
public class SuperatomSgroup extends beldetia.struc.Sgroup {
    private final MolAtom superAtom = new MolAtom(MolAtom.SGROUP);

    public SuperatomSgroup() { this(null); }
    public SuperatomSgroup(Molecule mol) { super(mol, SgroupType.SUPERATOM); }

    @Override protected Sgroup newInstance(Molecule mol) {
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        sg.superAtom.setSetSeq(superAtom.getSetSeq());
        return sg;
    }

    /** The label atom (code {@link MolAtom#SGROUP}) shown when the group is contracted. */
    public MolAtom getSuperAtom() {
        superAtom.setAliasstr(getSubscript());
        return superAtom;
    }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/** Multiple group: its atoms repeated (subscript = count). */
public class MultipleSgroup extends beldetia.struc.Sgroup {
    public MultipleSgroup() { this(null); }
    public MultipleSgroup(Molecule mol) { super(mol, SgroupType.MULTIPLE); }
    @Override protected Sgroup newInstance(Molecule mol) { return new MultipleSgroup(mol); }
}

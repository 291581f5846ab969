// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.RepeatingUnitSgroup;


public class ExpansionUtil  {
    public static void insertRgroupMember(Molecule p0, MolAtom p1, Molecule p2, boolean p3)  { throw new UnsupportedOperationException("not written yet"); }
    public static MolBond[][] getXBonds(beldetia.struc.sgroup.RepeatingUnitSgroup p0)  { throw new UnsupportedOperationException("not written yet"); }
}

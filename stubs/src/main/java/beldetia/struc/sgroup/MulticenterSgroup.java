// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc.sgroup;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;


public class MulticenterSgroup extends beldetia.struc.Sgroup {
    public MulticenterSgroup(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  MolAtom getCentralAtom()  { throw new UnsupportedOperationException("not written yet"); }
    public  void addCentralAtom()  { throw new UnsupportedOperationException("not written yet"); }
}

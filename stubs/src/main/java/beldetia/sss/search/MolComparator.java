// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.sss.search;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public abstract class MolComparator  {
    protected Molecule query;
    protected Molecule target;
    public  boolean compareAtoms(int p0, int p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getOrigQueryAtom(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  int getOrigTargetAtom(int p0)  { throw new UnsupportedOperationException("not written yet"); }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class MoleculeUtil  {
    public static void removeParent(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public static void removeDocument(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
}

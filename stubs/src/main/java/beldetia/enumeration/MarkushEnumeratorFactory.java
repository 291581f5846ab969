// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class MarkushEnumeratorFactory  {
    public MarkushEnumeratorFactory()  { throw new UnsupportedOperationException("not written yet"); }
    public MarkushEnumeratorFactory(int p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setEnumerateHomology(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  MolEnumerator createEnumerator(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
}

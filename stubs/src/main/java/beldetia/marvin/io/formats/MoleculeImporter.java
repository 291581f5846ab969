// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.io.formats;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class MoleculeImporter  {
    public MoleculeImporter(File p0) throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
    public MoleculeImporter(InputStream p0) throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
    public  Iterator<Molecule> getIterator()  { throw new UnsupportedOperationException("not written yet"); }
    public  void close() throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.formats;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;


public class MolImporter  {
    public MolImporter(InputStream p0) throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
    public MolImporter(String p0) throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
    public static Molecule importMol(String p0) throws MolFormatException  { throw new UnsupportedOperationException("not written yet"); }
    public static Molecule importMol(String p0, String p1) throws MolFormatException  { throw new UnsupportedOperationException("not written yet"); }
    public static Molecule importMol(byte[] p0) throws MolFormatException  { throw new UnsupportedOperationException("not written yet"); }
    public  Molecule read() throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
    public  MoleculeIterator getMoleculeIterator()  { throw new UnsupportedOperationException("not written yet"); }
    public  void close() throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.formats;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class MolExporter implements Closeable {
    public MolExporter(OutputStream p0, String p1) throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
    public static String exportToFormat(Molecule p0, String p1) throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
    public static byte[] exportToBinFormat(Molecule p0, String p1) throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
    public static Object exportToObject(Molecule[] p0, String p1, Object p2) throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean write(Molecule p0) throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
    public  void close() throws java.io.IOException  { throw new UnsupportedOperationException("not written yet"); }
}

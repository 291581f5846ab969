// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.swing.io.output;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class ArrayStorageHandler implements StorageHandler {
    public ArrayStorageHandler(Molecule[] p0)  { throw new UnsupportedOperationException("not written yet"); }
}

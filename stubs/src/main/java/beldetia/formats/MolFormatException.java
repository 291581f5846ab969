// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.formats;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class MolFormatException extends java.io.IOException {
    public MolFormatException()  { throw new UnsupportedOperationException("not written yet"); }
    public MolFormatException(String p0)  { throw new UnsupportedOperationException("not written yet"); }
    public MolFormatException(String p0, Throwable p1)  { throw new UnsupportedOperationException("not written yet"); }
}

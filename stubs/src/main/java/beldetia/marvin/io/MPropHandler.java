// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.io;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;


public class MPropHandler  {
    public static String getPropertyString(Molecule p0, String p1)  { throw new UnsupportedOperationException("not written yet"); }
    public static String convertToString(beldetia.struc.MPropertyContainer p0, String p1)  { throw new UnsupportedOperationException("not written yet"); }
}

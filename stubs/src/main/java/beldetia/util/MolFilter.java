// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public interface MolFilter  {
    boolean accept(Molecule p0);
}

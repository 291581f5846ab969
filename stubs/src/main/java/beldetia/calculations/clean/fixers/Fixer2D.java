// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.calculations.clean.fixers;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public class Fixer2D  {
    public static void fixStructure(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
}

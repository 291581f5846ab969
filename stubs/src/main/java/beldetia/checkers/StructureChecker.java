// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;


public interface StructureChecker  {
    CheckerDescriptor getDescriptor();
    beldetia.checkers.result.StructureCheckerResult check(Molecule p0);
}

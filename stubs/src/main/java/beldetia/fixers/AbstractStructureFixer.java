// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.fixers;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.checkers.result.StructureCheckerResult;


public abstract class AbstractStructureFixer  {
    public  FixerDescriptor getDescriptor()  { throw new UnsupportedOperationException("not written yet"); }
    public abstract boolean fix(beldetia.checkers.result.StructureCheckerResult p0);
}

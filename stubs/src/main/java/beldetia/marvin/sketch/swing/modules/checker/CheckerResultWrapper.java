// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.sketch.swing.modules.checker;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;


public class CheckerResultWrapper  {
    public CheckerResultWrapper(beldetia.checkers.runner.CheckerRunner p0, beldetia.checkers.result.StructureCheckerResult p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  beldetia.checkers.result.StructureCheckerResult getResult()  { throw new UnsupportedOperationException("not written yet"); }
    public  String getName()  { throw new UnsupportedOperationException("not written yet"); }
    public  String getHelpText()  { throw new UnsupportedOperationException("not written yet"); }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.runner;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;


public interface CheckerRunner  {
    List<beldetia.checkers.result.StructureCheckerResult> getResultList();
    List<beldetia.checkers.StructureChecker> getCheckerConfiguration();
    List<beldetia.fixers.StructureFixer> getFixers(beldetia.checkers.result.StructureCheckerResult p0);
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.runner.configuration.reader;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;


public interface ConfigurationReader  {
    List<beldetia.checkers.StructureChecker> getCheckerList();
    Map<beldetia.checkers.StructureCheckerErrorType,beldetia.fixers.StructureFixer> getErrorTypeDefaultFixerMap();
}

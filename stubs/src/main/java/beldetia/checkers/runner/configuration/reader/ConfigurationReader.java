// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.runner.configuration.reader;

import java.util.List;
import java.util.Map;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;

public interface ConfigurationReader {
    List<StructureChecker> getCheckerList();
    Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap();
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.runner;

import java.util.List;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;

public interface CheckerRunner {
    List<StructureCheckerResult> getResultList();
    List<StructureChecker> getCheckerConfiguration();
    List<StructureFixer> getFixers(StructureCheckerResult result);
}

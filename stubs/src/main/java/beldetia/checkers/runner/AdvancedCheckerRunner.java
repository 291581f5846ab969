// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.runner;

import java.util.*;
import beldetia.checkers.InvalidChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;
import beldetia.structurechecker.factory.CheckerFixerFactory;

/**
 * Runs the checkers of a configuration on one molecule, in the calling thread. Fixers change the
 * molecule in place; after a fix the molecule is checked again.
 */
public class AdvancedCheckerRunner implements CheckerRunner {
    protected Molecule molecule;
    private final List<StructureChecker> checkers;
    private final Map<StructureCheckerErrorType, StructureFixer> defaultFixers;
    private final CheckerFixerFactory factory;
    private boolean ignoreConfigurationErrors;
    private List<StructureCheckerResult> results = Collections.emptyList();

    public AdvancedCheckerRunner(ConfigurationReader reader) {
        this(reader, CheckerFixerFactory.getInstance());
    }

    public AdvancedCheckerRunner(ConfigurationReader reader, CheckerFixerFactory factory) {
        this.checkers = reader.getCheckerList();
        this.defaultFixers = reader.getErrorTypeDefaultFixerMap();
        this.factory = factory;
    }

    /** If false (the default), checking with an invalid checker in the configuration throws IllegalStateException. */
    public void setIgnoreConfigurationErrors(boolean ignore) { this.ignoreConfigurationErrors = ignore; }
    public void setMolecule(Molecule molecule) { this.molecule = molecule; }
    public Molecule getMolecule() { return molecule; }

    public List<StructureCheckerResult> checkAndWait() {
        List<StructureCheckerResult> found = new ArrayList<>();
        for (StructureChecker checker : checkers) {
            if (checker instanceof InvalidChecker) {
                if (!ignoreConfigurationErrors) {
                    throw new IllegalStateException("Invalid checker in configuration: " + checker.getDescriptor().getName()
                            + " (" + ((InvalidChecker) checker).getReason() + ")");
                }
                continue;
            }
            StructureCheckerResult result = checker.check(molecule);
            if (result != null) {
                found.add(result);
            }
        }
        results = Collections.unmodifiableList(found);
        return results;
    }

    /** The results of the last check; empty before the first. */
    public List<StructureCheckerResult> getResultList() { return results; }
    public List<StructureChecker> getCheckerConfiguration() { return checkers; }

    /** The configuration's default fixer for the result's error type first, then the factory's other fixers for it. */
    public List<StructureFixer> getFixers(StructureCheckerResult result) {
        List<StructureFixer> fixers = new ArrayList<>();
        StructureFixer preferred = defaultFixers.get(result.getErrorType());
        if (preferred != null) {
            fixers.add(preferred);
        }
        for (StructureFixer fixer : factory.createFixers(result.getErrorType())) {
            if (preferred == null || fixer.getClass() != preferred.getClass()) {
                fixers.add(fixer);
            }
        }
        return fixers;
    }

    /** Applies the first fixer of the result, then checks again; false if there is none or it failed. */
    public boolean fix(StructureCheckerResult result) {
        boolean fixed = applyFirstFixer(result);
        checkAndWait();
        return fixed;
    }

    /** Fixes every result of the last check that has a fixer, then checks again; true if all of them were fixed. */
    public boolean fix() {
        boolean fixed = true;
        for (StructureCheckerResult result : results) {
            fixed &= applyFirstFixer(result);
        }
        checkAndWait();
        return fixed;
    }

    private boolean applyFirstFixer(StructureCheckerResult result) {
        List<StructureFixer> fixers = getFixers(result);
        return !fixers.isEmpty() && fixers.get(0).fix(result);
    }
}

/*
 * Validates the input molecules, options and optional scaffold, then runs a MarkushComposerMain
 * and exposes its results. The setters only store state, and nothing is checked until run. run
 * clears the previous composer, validates the input, then builds and runs a fresh composer.
 * getResults and getPreferredResult rely on the composer stored by the last successful run. Input
 * must be non-null and non-empty, each molecule must be one fragment with no unsupported features,
 * and in strict mode each must contain the scaffold.
 */
package com.beldetia.markush.composer;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

import java.util.List;

@Beta
public class MarkushComposer {

    private List<Molecule> molecules;

    private MarkushComposerOptions options = new MarkushComposerOptions();

    private Molecule scaffold;

    /**
     * Passed to the input checker; when false, molecules that do not contain the scaffold are not
     * rejected.
     */
    private boolean strictScaffoldChecking = true;

    /**
     * Null until a run finishes, and reset at the start of every run.
     */
    private MarkushComposerMain composer;


    public void setMolecules(List<Molecule> molecules) {
        this.molecules = molecules;
    }

    public void setOptions(MarkushComposerOptions options) {
        this.options = options;
    }

    public void setScaffold(Molecule scaffold) {
        this.scaffold = scaffold;
    }

    /**
     * The previous result is cleared before validation runs. Runtime failures
     * during composing are wrapped into MarkushComposerException.
     */
    public void run() throws MarkushComposerException {
        composer = null;
        // Called outside the try block, so its MarkushComposerException and the
        // NullPointerException from Preconditions reach the caller unwrapped.
        checkInput();
        try {
            // Set only on success, so after a failed run getResults throws instead of returning
            // the previous result.
            MarkushComposerMain localComposer = new MarkushComposerMain(molecules, options, scaffold);
            localComposer.run();
            composer = localComposer;
        } catch (RuntimeException e) {
            throw new MarkushComposerException(e);
        }
    }


    private void checkInput() throws MarkushComposerException {
        // A null list throws NullPointerException here, while an empty list throws
        // MarkushComposerException below.
        Preconditions.checkNotNull(molecules, "Input molecules must be defined.");
        Preconditions.checkNotNull(options, "Options must not be null.");
        if (molecules == null || molecules.isEmpty()) {
            throw new MarkushComposerException("Empty input list.");
        }

        // The checker sorts the molecules into categories, and any non-empty category rejects the
        // whole run. They are tested in the order below, so the message names the first category
        // found.
        MarkushComposerInputChecker checker = new MarkushComposerInputChecker(molecules, options, scaffold, strictScaffoldChecking);
        checker.check();
        if (!checker.getStructuresWithUnsupportedFeatures().isEmpty()) {
            throw new MarkushComposerException("Input molecules contain unsupported features.");
        }
        if (!checker.getStructuresWithMultipleFragments().isEmpty()) {
            throw new MarkushComposerException("Only one fragment is allowed in input molecules.");
        }
        if (!checker.getStructuresNotMatchingTheScaffold().isEmpty()) {
            throw new MarkushComposerException("Not all molecules contains the predifined scaffold as substructure.");
        }
        // The scaffold's own restrictions are checked only after the checker has already built a
        // scaffold cluster from it.
        if (scaffold != null) {
            MarkushComposerInputChecker.checkScaffold(scaffold);
        }
    }

    public List<RgMolecule> getResults() {
        if (composer == null) {
            throw new IllegalStateException("Markush Composer was not executed correctly.");
        }

        return composer.getResults();
    }

    public boolean isStrictScaffoldChecking() {
        return strictScaffoldChecking;
    }

    public void setStrictScaffoldChecking(boolean strictScaffoldChecking) {
        this.strictScaffoldChecking = strictScaffoldChecking;
    }

    /**
     * Needs a successful run; picks the result at the index that the composer reports as best.
     */
    public RgMolecule getPreferredResult() {
        return composer.getResults().get(composer.getBestResultIndex());
    }
}

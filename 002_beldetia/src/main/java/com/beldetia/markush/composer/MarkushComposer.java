package com.beldetia.markush.composer;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.annotations.Beta;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The Markush Composer builder type.
 * <p>
 * To compose a Markush structure, create an instance, call {@link #setMolecules(List)} to set a list of input molecules,
 * {@link #setOptions(MarkushComposerOptions)} to alter the default options and then {@link #run()} to perform the
 * composing.
 * <p>
 * The result Markush structures are available after the run with the {@link #getResults()}
 * and {@link #getPreferredResult()} methods. If multiple results are found, one of them is preferred by the composer.
 *
 * <h2>Example</h2>
 * <pre><code>
 * MarkushComposer composer = new MarkushComposer();
 * composer.setMolecules(molecules);
 * composer.run();
 * List&lt;RgMolecule&gt; results = composer.getResults();
 * RgMolecule preferredResult = composer.getPreferredResult();
 * </code></pre>
 */
@PublicAPI
@Beta
public class MarkushComposer {

    /** Input molecules. */
    private List<Molecule> molecules = Collections.emptyList();
    /** Composer options. */
    private MarkushComposerOptions options = new MarkushComposerOptions();
    /** The query core. It can be {@code null}. */
    private Molecule scaffold;

    /** Strictness of the scaffold checking of the input. */
    private boolean strictScaffoldChecking = true;

    /** Resulting structure list. */
    private List<RgMolecule> results;
    /** Resulting molecule in the list which is preferred by the composer. */
    private RgMolecule preferredResult;

    /**
     * Sets the input molecules.
     *
     * @param molecules a non-null list of input molecules
     */
    public void setMolecules(List<Molecule> molecules) {
        Objects.requireNonNull(molecules, "Input molecule list must not be null.");
        // Only the reference is stored, so changes the caller makes to the list before run() are
        // seen.
        this.molecules = molecules;
    }

    /**
     * Sets the composer options.
     *
     * @param options the non-null {@link MarkushComposerOptions} instance
     */
    public void setOptions(MarkushComposerOptions options) {
        Objects.requireNonNull(options, "Options must not be null.");
        // Stores a clone, so later changes to the caller's options do not affect this composer.
        this.options = options.clone();
    }

    /**
     * Specifies a core scaffold.
     *
     * @param scaffold the core scaffold or {@code null} to leave the scaffold decision to the composer
     */
    public void setScaffold(Molecule scaffold) {
        this.scaffold = scaffold;
    }

    /**
     * Executes the composer.
     *
     * @throws MarkushComposerException if the composer cannot perform the operation
     */
    public void run() throws MarkushComposerException {
        // Cleared first, so after a failed run, validation included, the getters throw instead of
        // returning earlier results.
        results = null;
        preferredResult = null;
        // checkInput runs outside the try, so its exceptions, including runtime ones, propagate
        // without being wrapped.
        checkInput();
        try {
            MarkushComposerMain composer = new MarkushComposerMain(molecules, options, scaffold);
            composer.run();
            results = composer.getResults();
            // A best index outside results throws here and gets wrapped like any other runtime
            // failure.
            preferredResult = results.get(composer.getBestResultIndex());
        } catch (RuntimeException e) {
            // Only RuntimeException is wrapped; Errors propagate unchanged.
            throw new MarkushComposerException(e);
        }
    }

    /**
     * Utility to raise input errors upon Composer start.
     *
     * @throws MarkushComposerException if the input is invalid
     */
    private void checkInput() throws MarkushComposerException {
        // An empty list is rejected before the checker runs.
        if (molecules.isEmpty()) {
            throw new MarkushComposerException("Empty input list.");
        }
        MarkushComposerInputChecker checker = new MarkushComposerInputChecker(molecules, options, scaffold, strictScaffoldChecking);
        checker.check();
        if (!checker.getStructuresWithUnsupportedFeatures().isEmpty()) {
            throw new MarkushComposerException("Input molecules contain unsupported features.");
        }
        if (!checker.getStructuresWithMultipleFragments().isEmpty()) {
            throw new MarkushComposerException("Only one fragment is allowed in input molecules.");
        }
        if (!checker.getStructuresNotMatchingTheScaffold().isEmpty()) {
            throw new MarkushComposerException("Not all molecules contains the predefined scaffold as substructure.");
        }
        // The scaffold's own validity is checked only when one is given, and only after the
        // molecule checks pass.
        if (scaffold != null) {
            MarkushComposerInputChecker.checkScaffold(scaffold);
        }
    }

    /**
     * Gets the resulting Markush structures.
     *
     * @return the non-null list of result Markush structures
     * @throws IllegalStateException if the composition has not been performed
     */
    public List<RgMolecule> getResults() {
        // Stays null until a run completes past composer.run().
        if (results == null) {
            throw new IllegalStateException("Markush Composer was not executed correctly.");
        }
        return results;
    }

    /**
     * Gets the Markush structure preferred by the composer.
     *
     * @return a Markush structure
     * @throws IllegalStateException if the composition has not been performed
     */
    public RgMolecule getPreferredResult() {
        if (preferredResult == null) {
            throw new IllegalStateException("Markush Composer was not executed correctly.");
        }
        return preferredResult;
    }

    /**
     * Gets the scaffold checking strictness.
     *
     * @return {@code true} if the strict scaffold checking is set for the composition
     */
    public boolean isStrictScaffoldChecking() {
        return strictScaffoldChecking;
    }

    /**
     * Sets the strictness of scaffold checking. The default is {@code true}.
     *
     * @param strictScaffoldChecking {@code true} if the composition should strictly check for the input scaffold
     */
    public void setStrictScaffoldChecking(boolean strictScaffoldChecking) {
        this.strictScaffoldChecking = strictScaffoldChecking;
    }

}

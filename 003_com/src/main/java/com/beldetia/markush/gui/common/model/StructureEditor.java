package com.beldetia.markush.gui.common.model;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.gui.document.DocumentReferenceUtils;
import com.beldetia.markush.gui.util.MarkushPropertyCleaner;
import com.beldetia.markush.util.ClaimUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Object to model structure editing (saving + other editing aspects).
 * Checking of the molecule and suggestions can be added dynamically.
 */
public abstract class StructureEditor {
    private static final String REACTION_WARNING = "Reaction features are not supported in this collection.";
    private static final Checker NOT_REACTION_CHECKER = (mol) ->
            mol.isReaction() ? Optional.of(REACTION_WARNING) : Optional.empty();

    /**
     * The reaction checker is added in the constructor, so it always runs first. Added checkers
     * run after it, in the order they were added.
     */
    private final List<Checker> checkers = new ArrayList<>(1);
    private final List<SuggestionProvider> suggestionProviders = new ArrayList<>();
    
    private Runnable cancelAction = null;
    private Supplier<Molecule> emptyMoleculeCreator = Molecule::new;

    /**
     * Package-private, so only classes in this package can extend StructureEditor.
     */
    StructureEditor() {
        // Reactions are not supported in collections.
        checkers.add(NOT_REACTION_CHECKER);
    }

    /**
     * Returns a copy of the original molecule for the edition.
     * @return The original molecule for editing.
     */
    public abstract Molecule getOriginal();

    /**
     * Saves the edited molecule. Because of internal modificiations, the
     * molecule will be cloned. Otherwise, use {@link #save(beldetia.struc.Molecule, boolean)}.
     * @param molecule The edited, saved molecule.
     */
    public final void save(Molecule molecule) {
        save(molecule, true);
    }
    
    /**
     * Saves the edited molecule.
     * @param molecule The edited, saved molecule.
     * @param clone Determines if {@code molecule} needs to be cloned first.
     */
    public final void save(Molecule molecule, boolean clone) {
        if (!canSave()) {
            throw new IllegalStateException();
        }
        // Cloning is the default because doSave implementations modify the molecule they receive,
        // by stripping properties and removing id tags.
        doSave(clone ? molecule.clone() : molecule);
    }

    /**
     * Action to be performed when saving a molecule.
     * @param editedMolecule The editor molecule to be saved.
     */
    protected abstract void doSave(Molecule editedMolecule);

    /**
     * Returns whether a {@link #save(beldetia.struc.Molecule)} call would be
     * successful.
     * @return {@code true} if this editor permits saving, {@code false} otherwise.
     */
    public abstract boolean canSave();

    /**
     * Cancels the editing. Performs the action specified by {@link #setCancelAction(Runnable)},
     * if it is not {@code null}, and resets that action to {@code null}.
     */
    public void cancel() {
        if (cancelAction != null) {
            cancelAction.run();
            cancelAction = null;
        }
    }
    
    /**
     * Sets the object that will create empty molecules.
     * @param emptyMoleculeCreator The supplier of empty molecules.
     */
    public void setEmptyMoleculeCreator(Supplier<Molecule> emptyMoleculeCreator) {
        this.emptyMoleculeCreator = emptyMoleculeCreator;
    }
    
    /**
     * Sets the action to be executed when editing is cancelled. If the
     * previous action was not {@code null}, it is called before overwriting it.
     * @param cancelAction The action to be performed when editing is cancelled.
     */
    public void setCancelAction(Runnable cancelAction) {
        if (this.cancelAction != null) {
            // The pending action runs before it is replaced, so a replaced cancel action is never
            // silently skipped.
            this.cancelAction.run();
        }
        this.cancelAction = cancelAction;
    }

    /**
     * Checks whether the current content can be saved and returns with the
     * message of the first failed checker.
     * @param editedMolecule The edited structure to be checked
     * @return {@code Optional.empty()} if no checkers failed or the first
     * error message.
     */
    public Optional<String> check(Molecule editedMolecule) {
        // Stops at the first failure. Later checkers do not run.
        for (Checker checker : checkers) {
            Optional<String> errorMessage = checker.apply(editedMolecule);
            if (errorMessage.isPresent()) {
                return errorMessage;
            }
        }
        return Optional.empty();
    }
    
    /**
     * Initiates suggestion requests, and returns the associated {@code SuggestionContext}.
     * @param editedMolecule The edited structure to be sent on for suggestions.
     * @param presenter the suggestion presenter object
     * @return the generated {@link SuggestionContext}
     */
    public SuggestionContext suggest(Molecule editedMolecule, SuggestionPresenter presenter) {
        // Providers run in the order they were added and share one context. A provider may replace
        // its molecule, and later providers then see the new one. Calling cancel on the context
        // stops the remaining providers.
        SuggestionContext context = new SuggestionContext(editedMolecule, presenter);
        for (SuggestionProvider provider : suggestionProviders) {
            provider.suggest(context);
            if (context.isCancelled()) {
                break;
            }
        }
        return context;
    }

    /**
     * Adds a checker implementation to the checker list.
     * @param checker The checker that needs to be added
     */
    public void addChecker(Checker checker) {
        checkers.add(checker);
    }

    /**
     * Adds a suggestion provider to the editor
     * @param suggestionProvider the suggestion provider to be added
     */
    public void addSuggestionProvider(SuggestionProvider suggestionProvider) {
        suggestionProviders.add(suggestionProvider);
    }

    /**
     * Returns the separately cloned fragments of the specified molecule's
     * root structure.
     * @param molecule The molecule whose root structure is to be split.
     * @return The root structure's fragments converted into separate molecules.
     */
    public static List<Molecule> splitRoot(Molecule molecule) {
        return splitRoot(molecule, true);
    }

    /**
     * Returns the fragments of the specified molecule's root structure.
     * @param molecule The molecule whose root structure is to be split.
     * @param clone Determines if the root structure needs to be cloned first.
     * @return The root structure's fragments converted into separate molecules.
     */
    static List<Molecule> splitRoot(Molecule molecule, boolean clone) {
        // A reaction yields no fragments. In FusedStructureEditor, every edited original is then
        // unmatched and dropped, unless a removal policy applies.
        if (molecule.isReaction()) {
            return Collections.emptyList();
        }

        // For an RgMolecule only the root is split. R-group definitions are not included in the
        // result.
        Molecule root = molecule instanceof RgMolecule ? ((RgMolecule) molecule).getRoot() : molecule;
        if (clone) {
            root = root.clone();
        }
        switch (root.getFragCount(1)) {
            case 0:
                return Collections.emptyList();
            // A single fragment is returned as the root itself, cloned only if clone is true,
            // without converting it.
            case 1:
                return Collections.singletonList(root);
            default:
                return Arrays.asList(root.convertToFrags());
        }
    }

    Molecule createEmpty() {
        return emptyMoleculeCreator.get();
    }

    /**
     * Hit coloring is stripped along with claim exclusion and document references.
     * restoreInternalPropertiesFromOriginal restores only the latter two.
     */
    static void removeInternalProperties(Molecule molecule) {
        MarkushPropertyCleaner.nop()
                .setRemoveHitColoring(true)
                .setRemoveClaimExclusion(true)
                .setRemoveDocumentReferences(true)
                .accept(molecule);
    }

    static void restoreInternalPropertiesFromOriginal(Molecule updated, Molecule original) {
        ClaimUtils.setExclusion(updated, ClaimUtils.getExclusion(original));
        DocumentReferenceUtils.setReferenceProperty(updated, DocumentReferenceUtils.getReferenceProperty(original));
    }

    @FunctionalInterface
    public interface Checker extends Function<Molecule, Optional<String>> {}
    
    @FunctionalInterface
    public interface SuggestionProvider {
        void suggest(SuggestionContext context);
    }
    
    /**
     * Mutable state shared by all providers during one suggest call: the current molecule and the
     * cancellation flag.
     */
    public static final class SuggestionContext {
        private final SuggestionPresenter presenter;
        private Molecule molecule;
        private boolean isCancelled = false;

        public SuggestionContext(Molecule molecule, SuggestionPresenter presenter) {
            this.molecule = molecule;
            this.presenter = presenter;
        }
        
        public SuggestionPresenter presenter() {
            return presenter;
        }
        
        public Molecule molecule() {
            return molecule;
        }
        
        public void setMolecule(Molecule molecule) {
            this.molecule = molecule;
        }
        
        public boolean isCancelled() {
            return isCancelled;
        }
        
        public void cancel() {
            isCancelled = true;
        }
    }
    
    public static interface SuggestionPresenter {
        Optional<Integer> suggest(Object subject, String query, List<?> candidates);
    }
}

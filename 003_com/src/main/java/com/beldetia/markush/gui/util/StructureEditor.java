package com.beldetia.markush.gui.util;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.document.DocumentReferenceUtils;
import com.beldetia.markush.util.ClaimUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Handles saving the modified structure of a structure editor component.
 */
public abstract class StructureEditor {

    private static final String REACTION_WARNING =
            "Reaction features are not supported in this collection.";
    /**
     * Registered first in every editor, so a reaction is rejected before any added checker runs.
     */
    private static final Checker NOT_REACTION_CHECKER =
            mol -> mol.isReaction() ? Optional.of(REACTION_WARNING) : Optional.empty();

    private final List<Checker> checkers = new ArrayList<>(1);

    private Runnable cancelAction = null;
    private Supplier<Molecule> emptyMoleculeCreator = Molecule::new;

    /**
     * Package-private: only editors in this package can extend this class.
     */
    StructureEditor() {
        checkers.add(NOT_REACTION_CHECKER);
    }

    public abstract Molecule get();

    /**
     * Saves molecule, clones molecule before saving.
     *
     * @param mol to save
     * @throws IllegalStateException if no save action is set
     * @throws NullPointerException if {@code mol} is null
     */
    public final void save(Molecule mol) {
        save(mol, true);
    }

    /**
     * Saves molecule, optionally clones molecule before saving.
     *
     * @param mol to save
     * @param clone true if we want to clone, otherwise false
     * @throws IllegalStateException if no save action is set
     * @throws NullPointerException if {@code mol} is null
     */
    public final void save(Molecule mol, boolean clone) {
        if (!canSave()) {
            throw new IllegalStateException();
        }
        // Cloning by default keeps the caller's molecule unchanged, because doSave strips and
        // restores properties on what it receives.
        doSave(clone ? mol.clone() : mol);
    }

    protected abstract void doSave(Molecule mol);

    public abstract boolean canSave();

    public void cancel() {
        if (cancelAction != null) {
            cancelAction.run();
            // Cleared after running, so the action runs at most once.
            cancelAction = null;
        }
    }

    public void setEmptyMoleculeCreator(Supplier<Molecule> emptyMoleculeCreator) {
        this.emptyMoleculeCreator = emptyMoleculeCreator;
    }

    /**
     * Sets an action which is invoked when this editor is cancelled.
     * Calling this method while an action is already set, then the old
     * action will be invoked.
     *
     * @param cancelAction cancel action
     */
    public void setCancelAction(Runnable cancelAction) {
        // A replaced action is run rather than dropped, so each registered action runs exactly
        // once.
        if (this.cancelAction != null) {
            this.cancelAction.run();
        }
        this.cancelAction = cancelAction;
    }

    /**
     * Returns an optional error message.
     *
     * @param editedMolecule the edited molecule
     * @return an empty optional if there are no errors, otherwise an optional
     * which stores the error message
     * @throws NullPointerException if {@code editedMolecule} is {@code null}
     */
    public Optional<String> check(Molecule editedMolecule) {
        // Checkers run in the order they were added; the first error found is returned.
        for (Checker checker : checkers) {
            Optional<String> errorMessage = checker.apply(editedMolecule);
            if (errorMessage.isPresent()) {
                return errorMessage;
            }
        }
        return Optional.empty();
    }

    public void addChecker(Checker checker) {
        checkers.add(checker);
    }

    /**
     * Gets fragments from the given molecule after duplicating the molecule.
     *
     * @param mol original molecule
     * @return the result of {@link #splitRoot(Molecule, boolean)}({@code mol},
     * {@code true})
     * @throws NullPointerException if {@code mol} is {@code null}
     */
    public static List<Molecule> splitRoot(Molecule mol) {
        return splitRoot(mol, true);
    }

    /**
     * Gets fragments from the given molecule after optionally duplicating the molecule.
     *
     * @param mol original molecule
     * @param clone true if the molecule should be cloned before fragmentation
     * @return the empty list if {@code mol} is a reaction or has no fragments,
     * otherwise a fragment list from the root of this molecule
     * @throws NullPointerException if {@code mol} is {@code null}
     */
    static List<Molecule> splitRoot(Molecule mol, boolean clone) {
        if (mol.isReaction()) {
            return Collections.emptyList();
        }

        // For an R-group molecule only the root is split; R-group definitions are not part of the
        // result.
        Molecule root = mol instanceof RgMolecule ? ((RgMolecule)mol).getRoot() : mol;
        if (clone) {
            root = root.clone();
        }

        // The returned lists are fixed-size or immutable; callers must copy them before adding.
        switch (root.getFragCount(1)) {
            case 0:
                return Collections.emptyList();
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
     * Strips hit coloring, claim exclusion and document references before the molecule is shown
     * for editing.
     */
    static void removeInternalProperties(Molecule molecule) {
        MarkushPropertyCleaner.nop()
                .setRemoveHitColoring(true)
                .setRemoveClaimExclusion(true)
                .setRemoveDocumentReferences(true)
                .accept(molecule);
    }

    /**
     * Only claim exclusion and document references are restored; hit coloring is not.
     */
    static void restoreInternalPropertiesFromOriginal(Molecule updated, Molecule original) {
        ClaimUtils.setExclusion(updated, ClaimUtils.getExclusion(original));
        DocumentReferenceUtils.setReferenceProperty(updated, DocumentReferenceUtils.getReferenceProperty(original));
    }

    @FunctionalInterface
    public interface Checker extends Function<Molecule, Optional<String>> {
    }

}

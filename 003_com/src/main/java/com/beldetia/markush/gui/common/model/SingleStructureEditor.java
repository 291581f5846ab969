package com.beldetia.markush.gui.common.model;

import beldetia.struc.Molecule;

import java.util.function.Consumer;

/**
 * An implementation of {@link StructureEditor} for viewing/editing a single
 * structure.
 */
public class SingleStructureEditor extends StructureEditor {
    private final Molecule original;
    private Consumer<Molecule> saveAction = null;

    /**
     * Creates a new editor without an original structure.
     */
    public SingleStructureEditor() {
        // Without an original, getOriginal returns a new empty molecule, and doSave has nothing to
        // restore properties from.
        this.original = null;
    }

    /**
     * Creates a new editor for viewing/editing the specified structure.
     * @param original The original structure.
     */
    public SingleStructureEditor(Molecule original) {
        // Stored as a clone, and getOriginal hands out a further clone, so edits never reach this
        // copy.
        this.original = original.clone();
    }

    @Override
    public Molecule getOriginal() {
        if (original == null) {
            return createEmpty();
        }
        Molecule clone = original.clone();
        removeInternalProperties(clone);
        return clone;
    }

    @Override
    protected void doSave(Molecule mol) {
        // Internal properties are stripped and then restored from the original, so edits cannot
        // change claim exclusion or document references.
        removeInternalProperties(mol);
        if (original != null) {
            restoreInternalPropertiesFromOriginal(mol, original);
        }
        saveAction.accept(mol);
        // One-shot action: canSave() is false until setSaveAction is called again.
        saveAction = null;
    }

    @Override
    public boolean canSave() {
        return saveAction != null;
    }
    
    public void setSaveAction(Consumer<Molecule> saveAction) {
        this.saveAction = saveAction;
    }
}

/*
 * Edits one molecule. get returns a clone of the original with its internal properties removed, or
 * an empty molecule when there is no original. doSave copies the claim exclusion and document
 * references back from the original, then passes the molecule to the save action. The save action
 * runs only once: it is cleared after use, so canSave is false until a new action is set.
 */
package com.beldetia.markush.gui.util;

import beldetia.struc.Molecule;

import java.util.function.Consumer;

/**
 * Handles saving the modified structure of a structure editor component.
 */
public class SingleStructureEditor extends StructureEditor {

    private final Molecule original;

    private Consumer<Molecule> saveAction = null;

    public SingleStructureEditor() {
        original = null;
    }

    public SingleStructureEditor(Molecule original) {
        // The copy is kept so that later changes to the caller's molecule do not affect what get
        // returns.
        this.original = original.clone();
    }

    @Override
    public Molecule get() {
        if (original == null) {
            return createEmpty();
        }

        Molecule clone = original.clone();
        removeInternalProperties(clone);
        return clone;
    }

    @Override
    protected void doSave(Molecule mol) {
        if (original != null) {
            restoreInternalPropertiesFromOriginal(mol, original);
        }
        // The inherited save checks canSave first, so this runs only when an action is set.
        saveAction.accept(mol);
        saveAction = null;
    }

    @Override
    public boolean canSave() {
        return saveAction != null;
    }

    /**
     * Returns this, so the action can be set in the same expression that creates the editor.
     */
    public SingleStructureEditor setSaveAction(Consumer<Molecule> saveAction) {
        this.saveAction = saveAction;
        return this;
    }

}

/*
 * Base for model changes that are also undoable edits; the package-visible model field lets
 * subclasses reapply old or new state in undo and redo.
 */
package com.beldetia.markush.editor.model.events;

import com.beldetia.markush.editor.model.GuiFragmentModel;

import javax.swing.undo.AbstractUndoableEdit;

public abstract class FragmentModelActualChangeEvent extends AbstractUndoableEdit implements FragmentModelChangeEvent {

    final GuiFragmentModel fragModel;

    FragmentModelActualChangeEvent(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
    }
    
    @Override
    public GuiFragmentModel getSource() {
        return this.fragModel;
    }    
    
}

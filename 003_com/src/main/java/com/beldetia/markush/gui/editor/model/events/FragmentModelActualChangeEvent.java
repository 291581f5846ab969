/*
 * Base for undoable model changes: each is both a Swing undoable edit and a change event, and
 * subclasses reapply state through the shared fragModel on undo and redo.
 */
package com.beldetia.markush.gui.editor.model.events;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

import javax.swing.undo.AbstractUndoableEdit;

public abstract class FragmentModelActualChangeEvent extends AbstractUndoableEdit implements FragmentModelChangeEvent {

    final GuiFragmentModel fragModel;


    FragmentModelActualChangeEvent(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
    }


    @Override
    public GuiFragmentModel getSource() {
        return fragModel;
    }
}

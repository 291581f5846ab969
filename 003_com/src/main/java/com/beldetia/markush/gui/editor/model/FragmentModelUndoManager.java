/*
 * Records each actual-change event from the fragment model as an undoable edit and tells change
 * listeners after every record, undo or redo. The undoInProgress flag makes the model listener
 * ignore events that arrive while undo or redo runs, so an edit being replayed is not pushed onto
 * the stack again.
 */
package com.beldetia.markush.gui.editor.model;

import com.beldetia.markush.gui.editor.model.events.FragmentModelActualChangeEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class FragmentModelUndoManager extends UndoManager {
    private final List<ChangeListener> listeners = new ArrayList<>();
    private boolean undoInProgress = false;

    public FragmentModelUndoManager(GuiFragmentModel fragmentModel) {
        super();
        fragmentModel.addListener(this::onModelChange);
    }

    private void onModelChange(FragmentModelEvent e) {
        if (e instanceof FragmentModelActualChangeEvent && !undoInProgress) {
            // The event object itself is the edit, so any FragmentModelActualChangeEvent must also
            // implement UndoableEdit or this cast throws ClassCastException.
            undoableEditHappened(new UndoableEditEvent(e.getSource(), (UndoableEdit) e));
            fireChange();
        }
    }

    private void fireChange() {
        ChangeEvent event = new ChangeEvent(this);
        // Notifying over a copy lets a listener add or remove listeners during the callback
        // without a ConcurrentModificationException.
        new ArrayList<>(listeners).forEach(cl -> cl.stateChanged(event));
    }

    @Override
    public void undo() {
        undoInProgress = true;
        try {
            super.undo();
            fireChange();
        } finally {
            // Resetting in finally keeps recording enabled even when super.undo() throws because
            // nothing can be undone.
            undoInProgress = false;
        }
    }

    @Override
    public void redo() {
        undoInProgress = true;
        try {
            super.redo();
            fireChange();
        } finally {
            undoInProgress = false;
        }
    }

    public void addChangeListener(ChangeListener cl) {
        listeners.add(cl);
    }

    public void removeChangeListener(ChangeListener cl) {
        listeners.remove(cl);
    }
}

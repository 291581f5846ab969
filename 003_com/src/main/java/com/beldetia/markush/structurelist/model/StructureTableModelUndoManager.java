/*
 * Records each change event from a structure table model as an undoable edit and tells registered
 * change listeners whenever the undo history moves. The undoInProgress flag is set around undo and
 * redo, so events the model fires while reverting or reapplying an edit are not recorded again as
 * new edits. Change events are cast to UndoableEdit, so they must implement it.
 */
package com.beldetia.markush.structurelist.model;

import com.beldetia.markush.structurelist.model.events.StructureTableModelChangeEvent;
import com.beldetia.markush.structurelist.model.events.StructureTableModelEvent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * A specialized {@code UndoManager} that listens to a
 * {@code StructureTableModel}'s changes and adds the changes as undo operations
 * to itself.
 */
public class StructureTableModelUndoManager extends UndoManager {

    private final List<ChangeListener> listeners = new ArrayList<>();

    /**
     * Checked by onModelChange; true only while super.undo or super.redo is running.
     */
    private boolean undoInProgress = false;

    public StructureTableModelUndoManager(StructureTableModel tableModel) {

        tableModel.addListener(this::onModelChange);
    }

    private void onModelChange(StructureTableModelEvent e) {
        if ((e instanceof StructureTableModelChangeEvent) && !undoInProgress) {
            this.undoableEditHappened(new UndoableEditEvent(e.getSource(), (UndoableEdit) e));
            fireChange();
        }
    }

    private void fireChange() {
        final ChangeEvent event = new ChangeEvent(this);
        // Iterates a copy so a listener can add or remove listeners inside stateChanged without a
        // ConcurrentModificationException.
        new ArrayList<>(listeners).forEach(cl -> cl.stateChanged(event));
    }

    @Override
    public void undo() {
        undoInProgress = true;
        try {
            super.undo();
            fireChange();
        } finally {
            // The finally block clears the flag even if super.undo throws, so later model changes
            // are still recorded.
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

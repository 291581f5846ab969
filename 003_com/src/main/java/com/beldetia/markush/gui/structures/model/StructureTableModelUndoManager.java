/*
 * Records each StructureTableModelChangeEvent fired by the model as an undoable edit, casting the
 * event to UndoableEdit, and notifies ChangeListeners after each recorded edit, undo and redo.
 * undoInProgress stops events fired by the model during an undo or redo from being recorded as new
 * edits. The finally blocks clear the flag even when the superclass call throws.
 */
package com.beldetia.markush.gui.structures.model;

import com.beldetia.markush.gui.structures.model.events.StructureTableModelChangeEvent;
import com.beldetia.markush.gui.structures.model.events.StructureTableModelEvent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class StructureTableModelUndoManager extends UndoManager {

    private final List<ChangeListener> listeners = new ArrayList<>();
    private boolean undoInProgress = false;

    public StructureTableModelUndoManager(StructureTableModel tableModel) {
        tableModel.addListener(this::onModelChange);
    }

    private void onModelChange(StructureTableModelEvent e){
        // Events of any other type are neither recorded nor announced.
        if(e instanceof StructureTableModelChangeEvent && !undoInProgress){
            undoableEditHappened(new UndoableEditEvent(e.getSource(),(UndoableEdit)e));
            fireChange();
        }
    }

    private void fireChange(){
        ChangeEvent event = new ChangeEvent(this);
        // Iterates over a copy, so a listener can add or remove listeners during notification
        // without a ConcurrentModificationException.
        new ArrayList<>(listeners).forEach(cl->cl.stateChanged(event));
    }

    @Override
    public void undo() {
        undoInProgress = true;
        try {
            // fireChange runs only if super.undo succeeds; if it throws, no change is announced.
            super.undo();
            fireChange();
        } finally {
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

    public void addChangeListener(ChangeListener cl){
        listeners.add(cl);
    }

    public void removeChangeListener(ChangeListener cl){
        listeners.remove(cl);
    }
}

/*
 * Undoable edit of one R-group's fragment list that keeps the old and new lists and writes one of
 * them back through setFragments. Subclasses change what is replayed by overriding doRedo and
 * doUndo.
 */
package com.beldetia.markush.editor.model.events;

import beldetia.struc.Molecule;

import com.beldetia.markush.editor.model.GuiFragmentModel;

import java.util.List;

/**
 * Event triggered by the {@link GuiFragmentModel} whenever the contents of an R-group change.
 */
public class RgroupChangeEvent extends FragmentModelActualChangeEvent {
    
    private final int rgroupId;

    private final List<Molecule> oldFragments;
    private final List<Molecule> newFragments;

    public RgroupChangeEvent(GuiFragmentModel model, int rgroupId, List<Molecule> oldFragments, List<Molecule> newFragments) {
        super(model);
        this.rgroupId = rgroupId;
        this.oldFragments = oldFragments;
        this.newFragments = newFragments;
    }

    /**
     * Final so the AbstractUndoableEdit state check always runs before the subclass hook; an
     * out-of-order redo or undo throws before the model changes.
     */
    @Override
    public final void redo() {
        super.redo();
        doRedo();
    }

    @Override
    public final void undo() {
        super.undo();
        doUndo();
    }
        
    void doRedo() {
        fragModel.setFragments(getRgroupId(), newFragments);
    }
    
    void doUndo() {
        fragModel.setFragments(getRgroupId(), oldFragments);        
    }    

    public int getRgroupId() {
        return rgroupId;
    }
    
}

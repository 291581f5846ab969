/*
 * Undoable reordering of one R-group's fragments that replays an index mapping forwards on redo
 * and its inverse on undo.
 */
package com.beldetia.markush.editor.model.events;

import com.beldetia.markush.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.util.IndexBiMap;

/**
 * Event triggered by the {@link GuiFragmentModel} whenever the contents of an R-group change.
 */
public class RgroupReorderedEvent extends RgroupChangeEvent {

    private final IndexBiMap indexMapping;

    public RgroupReorderedEvent(GuiFragmentModel model, int rgroupId, IndexBiMap indexMapping) {
        // The lists are null because both overridden hooks use only the mapping.
        super(model, rgroupId, null, null);
        this.indexMapping = indexMapping;
    }
    
    @Override
    void doRedo() {
        this.fragModel.reorderFragments(getRgroupId(), indexMapping);
    }

    @Override
    void doUndo() {
        this.fragModel.reorderFragments(getRgroupId(), indexMapping.inverted());
    }
    
    
}

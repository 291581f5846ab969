/*
 * Undoable reordering of fragments within one R-group: redo applies the index mapping and undo
 * applies its inverse.
 */
package com.beldetia.markush.gui.editor.model.events;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.util.IndexBiMap;

public class RgroupReorderedEvent extends RgroupChangeEvent {

    private final IndexBiMap indexMapping;


    public RgroupReorderedEvent(GuiFragmentModel model, int rgroupId, IndexBiMap indexMapping) {
        super(model, rgroupId, null, null);
        this.indexMapping = indexMapping;
    }


    @Override
    void doRedo() {
        fragModel.reorderFragments(getRgroupId(), indexMapping);
    }

    @Override
    void doUndo() {
        fragModel.reorderFragments(getRgroupId(), indexMapping.inverted());
    }


    /**
     * The parent receives null states, which its bridge check would dereference; a reorder never
     * changes the bridge.
     */
    @Override
    public boolean isBridgeChange() {
        return false;
    }
}

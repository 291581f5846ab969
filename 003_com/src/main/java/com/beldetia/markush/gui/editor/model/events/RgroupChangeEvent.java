package com.beldetia.markush.gui.editor.model.events;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.RgroupState;

/**
 * Event which may represent any sort of {@link RgroupState} change or reordering.
 */
public class RgroupChangeEvent extends FragmentModelActualChangeEvent {

    private final int rgroupId;
    private final RgroupState oldState;
    private final RgroupState newState;


    public RgroupChangeEvent(GuiFragmentModel model,
                             int rgroupId,
                             RgroupState oldState,
                             RgroupState newState) {
        super(model);
        this.rgroupId = rgroupId;
        this.oldState = oldState;
        this.newState = newState;
    }


    /**
     * Final so that super.redo() and super.undo() always run and check the edit's state before the
     * doRedo and doUndo hooks.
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


    /**
     * Package-private hooks that subclasses override in place of redo and undo.
     */
    void doRedo() {
        fragModel.setRgroup(rgroupId, newState);
    }

    void doUndo() {
        fragModel.setRgroup(rgroupId, oldState);
    }


    public int getRgroupId() {
        return rgroupId;
    }

    /**
     * @return true if the bridge ID of the old and the new state differ; false otherwise
     */
    public boolean isBridgeChange() {
        // Reads both states, so a null state throws here; RgroupReorderedEvent overrides this
        // because it passes null states.
        return oldState.getBridgeId() != newState.getBridgeId();
    }
}

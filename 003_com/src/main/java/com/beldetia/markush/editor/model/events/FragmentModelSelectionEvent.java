package com.beldetia.markush.editor.model.events;

import com.beldetia.markush.editor.model.GuiFragmentModel;

/**
 * Event triggered by the {@link GuiFragmentModel} when an R-group or a scaffold is selected.
 */
public abstract class FragmentModelSelectionEvent implements FragmentModelEvent {
    
    private final GuiFragmentModel fragModel;

    /**
     * Holds only the model. Unlike change events, selections are not undoable edits.
     */
    public FragmentModelSelectionEvent(GuiFragmentModel model) {
        this.fragModel = model;
    }
    
    @Override
    public GuiFragmentModel getSource() {
        return fragModel;
    }    
    
}

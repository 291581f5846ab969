package com.beldetia.markush.editor.model.events;

import com.beldetia.markush.editor.model.GuiFragmentModel;

/**
 * Event triggered by the {@link GuiFragmentModel} when the scaffold is selected.
 */
public class RgroupSelectionEvent extends FragmentModelSelectionEvent {
    
    /**
     * Carries no R-group id, only the model.
     */
    public RgroupSelectionEvent(GuiFragmentModel model) {
        super(model);
    }
    
}

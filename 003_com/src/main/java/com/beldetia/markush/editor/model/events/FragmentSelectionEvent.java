package com.beldetia.markush.editor.model.events;

import com.beldetia.markush.editor.model.GuiFragmentModel;

/**
 * Event triggered by the {@link GuiFragmentModel} when an R-group is selected either directly or as a subgroup of a selected scaffold.
 */
public class FragmentSelectionEvent extends FragmentModelSelectionEvent {

    private final int rgroupId;

    /**
     * The id comes from the caller and is not checked against the model's R-groups.
     */
    public FragmentSelectionEvent(GuiFragmentModel model, int rgroupId) {
        super(model);
        this.rgroupId = rgroupId;
    }

    public int getRgroupId() {
        return rgroupId;
    }
    
}

package com.beldetia.markush.gui.editor.model.events;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

/**
 * Carries only the R-group ID of the selected fragment, not the fragment's index within it.
 */
public class FragmentSelectionEvent extends FragmentModelSelectionEvent {

    private final int rgroupId;


    /**
     * @param model the originating {@link GuiFragmentModel} which contains the fragment
     * @param rgroupId the rgroup which contains the selected fragment
     */
    public FragmentSelectionEvent(GuiFragmentModel model, int rgroupId) {
        super(model);
        this.rgroupId = rgroupId;
    }

    /**
     * Returns the R-group ID of the selected fragment.
     *
     * @return the R-group ID of the selected fragment
     */
    public int getRgroupId() {
        return rgroupId;
    }
}

/*
 * Selection event for R-groups with no payload beyond its source model.
 */
package com.beldetia.markush.gui.editor.model.events;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

public class RgroupSelectionEvent extends FragmentModelSelectionEvent {

    public RgroupSelectionEvent(GuiFragmentModel model) {
        super(model);
    }
}

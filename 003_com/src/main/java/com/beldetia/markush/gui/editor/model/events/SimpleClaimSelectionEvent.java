/*
 * Claim selection event with no payload beyond its source model and, unlike MarkushChangeEvent,
 * not undoable.
 */
package com.beldetia.markush.gui.editor.model.events;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

public class SimpleClaimSelectionEvent implements ClaimSelectionEvent {

    private final GuiFragmentModel fragModel;


    public SimpleClaimSelectionEvent(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
    }


    @Override
    public GuiFragmentModel getSource() {
        return fragModel;
    }


}

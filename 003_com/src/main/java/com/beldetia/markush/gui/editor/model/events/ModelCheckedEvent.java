/*
 * Event with no payload beyond its source model; listeners learn only which model was checked.
 */
package com.beldetia.markush.gui.editor.model.events;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

public class ModelCheckedEvent implements FragmentModelEvent {

    private final GuiFragmentModel model;


    public ModelCheckedEvent(GuiFragmentModel model) {
        this.model =model;
    }


    @Override
    public GuiFragmentModel getSource() {
        return model;
    }
}

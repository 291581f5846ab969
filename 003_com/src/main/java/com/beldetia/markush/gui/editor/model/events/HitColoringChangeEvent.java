/*
 * Event with no payload beyond its source model; it carries no detail about what changed in the
 * hit coloring.
 */
package com.beldetia.markush.gui.editor.model.events;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

public class HitColoringChangeEvent implements FragmentModelEvent {

    private final GuiFragmentModel model;


    public HitColoringChangeEvent(GuiFragmentModel model) {
        this.model = model;
    }


    @Override
    public GuiFragmentModel getSource() {
        return model;
    }
}

/*
 * Notice that hit colorings changed, carrying only the source model; unlike the change events it
 * is not an undoable edit.
 */
package com.beldetia.markush.editor.model.events;

import com.beldetia.markush.editor.model.GuiFragmentModel;

/**
 * Represents changes in {@link HitColoring}s.
 */
public class HitColoringChangeEvent implements FragmentModelEvent {

    private final GuiFragmentModel model;

    public HitColoringChangeEvent(GuiFragmentModel model) {
        this.model = model;
    }
    
    @Override
    public GuiFragmentModel getSource() {
        return this.model;
    }
    
}

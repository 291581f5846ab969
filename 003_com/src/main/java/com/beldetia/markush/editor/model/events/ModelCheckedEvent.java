package com.beldetia.markush.editor.model.events;

import com.beldetia.markush.editor.model.GuiFragmentModel;

/**
 * Event triggered when a {@link GuiFragmentModel} is considered to be checked by the user. 
 * 
 * Note that even if no changes made to the model this event is still considered to be triggered
 * and the user can choose to ignore the event if the model has not been changed since the 
 * last check.
 */
public class ModelCheckedEvent implements FragmentModelEvent {

    private final GuiFragmentModel model;

    /**
     * Holds no record of changes and is not undoable. Listeners must compare against the last
     * check themselves.
     */
    public ModelCheckedEvent(GuiFragmentModel model) {
        this.model = model;
    }
    
    @Override
    public GuiFragmentModel getSource() {
        return this.model;
    }
    
}

package com.beldetia.markush.editor.model.events;

/**
 * Event triggered by the {@link GuiFragmentModel} when anything changes within the model.
 */
public interface FragmentModelChangeEvent extends FragmentModelEvent {
    
}

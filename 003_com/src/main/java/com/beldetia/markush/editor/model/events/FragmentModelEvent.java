package com.beldetia.markush.editor.model.events;

import com.beldetia.markush.editor.model.GuiFragmentModel;

/**
 * Common interface for events triggered by the {@link GuiFragmentModel}.
 */
public interface FragmentModelEvent {
    
    /**
     * The model that raised the event.
     */
    public GuiFragmentModel getSource();
    
}

package com.beldetia.markush.editor.model.events;

/**
 * Event triggered by the {@link GuiFragmentModel} whenever either the current claim or its contents change.
 */
public interface ClaimSelectionEvent extends FragmentModelChangeEvent {
    
}

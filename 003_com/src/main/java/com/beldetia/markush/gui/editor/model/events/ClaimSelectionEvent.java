package com.beldetia.markush.gui.editor.model.events;

/**
 * Implemented both by the undoable MarkushChangeEvent and by the plain SimpleClaimSelectionEvent.
 */
public interface ClaimSelectionEvent extends FragmentModelChangeEvent {

    /**
     * This event is used to indicate that the claim selection has changed.
     */

}

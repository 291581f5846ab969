/*
 * Base for selection events, which only record their source model and, unlike
 * FragmentModelActualChangeEvent, are not undoable.
 */
package com.beldetia.markush.gui.editor.model.events;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

public abstract class FragmentModelSelectionEvent implements FragmentModelEvent {

    private final GuiFragmentModel fragModel;


    public FragmentModelSelectionEvent(GuiFragmentModel model) {
        this.fragModel = model;
    }


    @Override
    public GuiFragmentModel getSource() {
        return fragModel;
    }
}

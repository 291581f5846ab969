/*
 * Selection event that carries the R-group IDs selected together in a model. The constructor
 * copies the given collection into an unmodifiable list, so later changes to the caller's
 * collection do not show up here.
 */
package com.beldetia.markush.gui.editor.model.events;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CombinedFragmentModelSelectionEvent extends FragmentModelSelectionEvent {

    private final List<Integer> selectedRgroups;


    public CombinedFragmentModelSelectionEvent(GuiFragmentModel model, Collection<Integer> selectedRgroups) {
        super(model);
        this.selectedRgroups = Collections.unmodifiableList(new ArrayList<>(selectedRgroups));
    }

    public List<Integer> getSelectedRgroups() {
        return selectedRgroups;
    }
}

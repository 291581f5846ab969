package com.beldetia.markush.editor.model.events;

import com.beldetia.markush.editor.model.GuiFragmentModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Event triggered by the {@link GuiFragmentModel} when an R-group is selected either directly or as a subgroup of a selected scaffold.
 */
public class CombinedFragmentModelSelectionEvent extends FragmentModelSelectionEvent {

    private final List<Integer> selectedRgroups;

    public CombinedFragmentModelSelectionEvent(GuiFragmentModel model, Collection<Integer> selectedRgroups) {
        super(model);
        // The ids are copied and wrapped, so later edits to the caller's collection never reach
        // the event. Order follows the collection's iteration.
        this.selectedRgroups = Collections.unmodifiableList(new ArrayList<>(selectedRgroups));
    }
    
    public List<Integer> getSelectedRgroups() {
        return selectedRgroups;
    }
    
}

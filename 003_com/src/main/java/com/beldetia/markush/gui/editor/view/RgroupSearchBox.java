/*
 * Lets the user pick an R-group by name in an auto-completing combo box and keeps the shown choice
 * in step with the model's R-group selection. Structural change events rebuild the items from the
 * model's display-sorted R-group ids, with an entry for id -1 placed first; selection events only
 * move the shown item. Both item-state changes and action events pass the picked id to
 * selectNextRgroup. The updateSelectionInProgress flag keeps selection changes made by this code
 * from being sent back to the model.
 */
package com.beldetia.markush.gui.editor.view;

import com.beldetia.markush.gui.editor.model.FragmentSelectionModel;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.events.FragmentModelChangeEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelSelectionEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * A combo box which displays all the R-groups via their names and indices.
 */
public class RgroupSearchBox extends JComboBox<RgroupSearchBoxItem> {

    private final GuiFragmentModel fragModel;

    private final FragmentSelectionModel selectionModel;

    /**
     * Holds the same items as the combo model, in the same order; index 0 is the -1 entry.
     */
    private final List<RgroupSearchBoxItem> items = new ArrayList<>();

    /**
     * Set while updateSelection moves the shown item, so that onSelectionChanged ignores the
     * change.
     */
    private boolean updateSelectionInProgress = false;

    public RgroupSearchBox(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
        this.selectionModel = fragModel.getSelectionModel();
        addItemListener(this::onSelectionChanged);
        AutoCompleteDecorator.decorate(this);
        fragModel.addListener(this::onModelChange);
        setMaximumRowCount(15);
        // Fills the items once at construction; later fills come only from change events.
        updateModel();
    }

    private void onModelChange(FragmentModelEvent e) {
        if (e instanceof FragmentModelChangeEvent){
            updateModel();
        } else if (e instanceof FragmentModelSelectionEvent){
            updateSelection();
        }
    }

    private void updateModel() {
        items.clear();
        List<Integer> rgroupIdList = fragModel.collectDisplaySortedRgroupIds();
        for (int id : rgroupIdList){
            items.add(new RgroupSearchBoxItem(id, fragModel.getFullDisplayName(id)));
        }
        // Inserted after the loop, so the -1 entry comes first and acts as updateSelection's
        // fallback.
        items.add(0, new RgroupSearchBoxItem(-1, fragModel.getDisplayName(-1)));

        setModel(new DefaultComboBoxModel<>(new Vector<>(items)));
        updateSelection();
    }

    private void updateSelection() {
        updateSelectionInProgress = true;
        try{
            Set<Integer> selectedIds = fragModel.getSelectionModel().getExplicitlySelectedRgroupIds();
            // Picks the first item, in display order, whose id is explicitly selected, and
            // otherwise the -1 entry. Example: selected {4,2} with items [-1,2,4] gives item 2.
            RgroupSearchBoxItem newSelection = items.stream().filter(item ->
                    selectedIds.contains(item.getRgroupId())).findFirst().orElse(items.get(0));
            // Items are compared by reference, so after a rebuild the new item object is always
            // set.
            if (newSelection != getSelectedItem()){
                setSelectedItem(newSelection);
            }
        } finally {
            // The flag is reset in finally, so an exception cannot leave later user selections
            // ignored.
            updateSelectionInProgress = false;
        }

    }

    public void onSelectionChanged(ItemEvent event) {
        // Only selections made by the user are passed on; the DESELECTED event for the previous
        // item is skipped.
        if (!updateSelectionInProgress
                && event.getStateChange() == ItemEvent.SELECTED
                && getSelectedItem() != null) {
            selectionModel.selectNextRgroup(getSelectedItem().getRgroupId());
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        RgroupSearchBoxItem before = getSelectedItem();
        super.actionPerformed(event);
        //To handle selecting an already selected item; a new item is handled by onSelectionChanged
        if (getSelectedItem() == before) {
            selectionModel.selectNextRgroup(getSelectedItem().getRgroupId());
        }
    }

    @Override
    public RgroupSearchBoxItem getSelectedItem() {
        return (RgroupSearchBoxItem) super.getSelectedItem();
    }

}

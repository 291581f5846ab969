/*
 * Drop-down with autocompletion that lists every R-group of the model, headed by an entry with id
 * -1. Picking an entry, including picking the current one again, calls selectNextRgroup on the
 * selection model. The item listener handles picks that change the selection, and actionPerformed
 * handles picks that do not, so each pick makes one call. The list is rebuilt only on model change
 * events, not on selection events.
 */
package com.beldetia.markush.editor.view;

import com.beldetia.markush.editor.model.FragmentSelectionModel;
import com.beldetia.markush.editor.model.GuiFragmentModel;
import com.beldetia.markush.editor.model.events.FragmentModelChangeEvent;
import com.beldetia.markush.editor.model.events.FragmentModelEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

public class RgroupSearchBox extends JComboBox<RgroupSearchBoxItem> {

    private final GuiFragmentModel fragModel;

    private final FragmentSelectionModel selectionModel;

    public RgroupSearchBox(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
        this.selectionModel = fragModel.getSelectionModel();

        addItemListener(this :: itemStateChanged);

        // Adding auto-completion to search-box
        AutoCompleteDecorator.decorate(this);

        fragModel.addListener(this::onModelChange);
        // The popup shows up to 15 rows before it scrolls.
        setMaximumRowCount(15);

        updateModel();
    }

    private void onModelChange(FragmentModelEvent e) {
        if (e instanceof FragmentModelChangeEvent) {
            updateModel();
        }
    }

    private void updateModel() {
        List<RgroupSearchBoxItem> items = new ArrayList<>();

        List<Integer> rgroupIdList = fragModel.collectDisplaySortedRgroupIds();
        for (int id : rgroupIdList) {
            items.add(new RgroupSearchBoxItem(id, fragModel.getFullDisplayName(id)));
        }
        // Inserted at index 0 after the sorted ids are added, so the -1 entry always heads the
        // list and the list is never empty.
        items.add(0, new RgroupSearchBoxItem(-1, fragModel.getDisplayName(-1)));

        RgroupSearchBoxItem[] itemsArray = items.toArray(new RgroupSearchBoxItem[items.size()]);
        // A DefaultComboBoxModel built from a non-empty array starts with its first element
        // selected.
        setModel(new DefaultComboBoxModel<>(itemsArray));
    }

    public void itemStateChanged(ItemEvent event) {
        // DESELECTED events for the previous item are ignored, so each change triggers one call.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            // JComboBox fires both an item event and an action event on a new choice; the
            // action event only moves on when the selection did not change.
            selectionModel.selectNextRgroup(getSelectedItem().getRgroupId());
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        RgroupSearchBoxItem before = getSelectedItem();
        super.actionPerformed(event);
        // addItemListener interprets the item as selected after selecting it once,
        // actionPerformed handles a second click
        if (getSelectedItem() == before) {
            selectionModel.selectNextRgroup(getSelectedItem().getRgroupId());
        }
    }

    @Override
    public RgroupSearchBoxItem getSelectedItem() {
        return (RgroupSearchBoxItem)super.getSelectedItem();
    }
}

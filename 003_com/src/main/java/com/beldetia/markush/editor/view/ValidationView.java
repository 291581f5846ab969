/*
 * Shows one table card per example list of the attached model, a placeholder card when the model
 * has no current list, and a toolbar whose combo box names each list. setMarkushEditorModel moves
 * the listener from the old model to the new one and rebuilds the cards. The model listener calls
 * updateView when the set of example lists changes and updateSelection when the current list
 * changes. The combo box and the model stay in step both ways: a combo choice goes to
 * model.selectExampleList, and updateSelection moves the combo only when its index differs from
 * the model's current index.
 */
package com.beldetia.markush.editor.view;

import com.beldetia.markush.editor.model.MarkushEditorModel;
import com.beldetia.markush.editor.model.MarkushEditorModel.ExampleList;
import com.beldetia.markush.editor.model.MarkushEditorModel.MarkushEditorModelListener;
import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.structurelist.view.StructureListStatusPanel;
import com.beldetia.markush.structurelist.view.StructureTableView;
import com.beldetia.markush.structurelist.view.StructureTableViewToolBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

public class ValidationView extends AbstractSidePanel {

    /**
     * Card name of the placeholder that is shown when the model has no current example list.
     */
    private static final String NO_EXAMPLE_LISTS_COMPONENT = "no_example_lists";
    /**
     * List cards are named by position, so the third example list is the card "list_2".
     */
    private static final String EXAMPLE_LIST_PANEL_PATTERN = "list_%d";

    /**
     * One listener instance, so the same object can be removed from an old model and added to a
     * new one.
     */
    private final ModelListener listener = new ModelListener();
    private final List<ExampleListPanel> views = new ArrayList<>();
    private final ValidationViewToolBar toolBar = new ValidationViewToolBar();

    /**
     * The toolbar is built while this field is still null, so its combo box starts with no items.
     */
    private MarkushEditorModel model = null;

    public ValidationView() {
        setBorder(null);
        add(toolBar, BorderLayout.NORTH);
        addCard(createNoExampleListsComponent(), NO_EXAMPLE_LISTS_COMPONENT);
        updateSelection();
    }

    public Optional<MarkushEditorModel> getMarkushEditorModel() {
        return Optional.ofNullable(model);
    }

    public void setMarkushEditorModel(MarkushEditorModel model) {
        // Returning early on the same model avoids registering the listener twice.
        if (this.model == model) return;
        if (this.model != null) this.model.removeListener(listener);
        this.model = model;
        if (this.model != null) this.model.addListener(listener);
        updateView();
    }

    private void updateView() {
        // IdentityHashMap matches panels by the exact table model instance rather than by equals,
        // so a panel is reused only for the same list object.
        Map<StructureTableModel, ExampleListPanel> oldPanels = new IdentityHashMap<>();
        views.forEach(view -> oldPanels.put(view.getTableView().getModel(), view));

        // Every card is removed because card names depend on position; a list that moved from
        // index 1 to index 0 must be re-added as "list_0".
        views.forEach(this::removeCard);
        views.clear();

        List<ExampleList> exampleLists =
                model != null ? model.getExampleLists() : Collections.emptyList();
        for (ExampleList exampleList : exampleLists) {
            ExampleListPanel view = oldPanels.get(exampleList.getTableModel());
            // Reusing the existing panel keeps its StructureTableView, and new lists get a new
            // panel.
            views.add(view != null ? view : new ExampleListPanel(exampleList));
        }

        // The views list follows the order of model.getExampleLists, which lets updateSelection
        // use the model's current index both for the card name and for views.get.
        for (int i = 0; i < views.size(); i++) {
            addCardWithoutBorder(views.get(i), String.format(EXAMPLE_LIST_PANEL_PATTERN, i));
        }

        // The combo items are rebuilt before updateSelection, so the index it sets exists in the
        // new items.
        toolBar.updateView();
        updateSelection();
    }

    private void updateSelection() {
        String card;
        StructureTableView currentView;
        if (model == null) {
            card = "no_model";
            currentView = null;
        } else {
            // An empty index means there is no current list, and the placeholder card is shown.
            OptionalInt currentIndex = model.getCurrentExampleListIndex();
            if (currentIndex.isPresent()) {
                card = String.format(EXAMPLE_LIST_PANEL_PATTERN, currentIndex.getAsInt());
                currentView = views.get(currentIndex.getAsInt()).getTableView();
            } else {
                card = NO_EXAMPLE_LISTS_COMPONENT;
                currentView = null;
            }
        }
        showCard(card);
        toolBar.updateSelection(currentView);
    }

    private JComponent createNoExampleListsComponent() {
        JLabel label = new JLabel("No example lists in the model.");
        label.setForeground(ALTERNATIVE_TEXT_COLOR);
        return centered(label);
    }

    /**
     * Inherited table toolbar with the extract button removed and an auto-completing combo box of
     * list names added; it acts on whichever table view is current.
     */
    private class ValidationViewToolBar extends StructureTableViewToolBar {

        private final JComboBox<String> searchBox = new JComboBox<>();

        protected ValidationViewToolBar() {
            // Passing null starts the toolbar with no table view; updateSelection sets one later.
            super(null);
            AutoCompleteDecorator.decorate(searchBox);
            searchBox.setMaximumRowCount(15);
            searchBox.setPreferredSize(new Dimension(150, 22));
            searchBox.setMaximumSize(new Dimension(150, 22));
            searchBox.addItemListener(this::onSearchBoxSelectionChanged);

            remove(extractButton);
            add(createSeparator());
            add(searchBox);

            // Runs during construction of the outer view, when model is still null, so the combo
            // box starts empty.
            updateView();
            updateSelection(null);
        }

        private void updateView() {
            String[] values = model == null
                    ? new String[0]
                    : model.getExampleLists().stream()
                            .map(ExampleList::getName)
                            .toArray(String[]::new);
            // A new combo box model replaces every item, in the same order as the example lists.
            searchBox.setModel(new DefaultComboBoxModel<>(values));
        }

        private void updateSelection(StructureTableView currentView) {
            setTableView(currentView);

            if (model != null) {
                int oldSelection = searchBox.getSelectedIndex();
                // -1 stands for no current list, and setSelectedIndex(-1) clears the combo
                // selection.
                int newSelection = model.getCurrentExampleListIndex().orElse(-1);
                // Setting only on a change keeps the combo box from firing a selection event that
                // would send the same index back to the model.
                if (oldSelection != newSelection) {
                    searchBox.setSelectedIndex(newSelection);
                }
            }
        }

        private void onSearchBoxSelectionChanged(ItemEvent event) {
            // JComboBox fires both DESELECTED and SELECTED on a change; acting only on SELECTED
            // forwards each choice once.
            if (event.getStateChange() == ItemEvent.SELECTED && model != null) {
                model.selectExampleList(searchBox.getSelectedIndex());
            }
        }

    }

    /**
     * Shows one example list's table in a scroll pane, with a status panel for the same table
     * below it.
     */
    private static class ExampleListPanel extends JPanel {

        private final StructureTableView tableView;

        private ExampleListPanel(ExampleList exampleList) {
            tableView = new StructureTableView(exampleList.getTableModel());
            // Dialogs opened from the table are placed relative to this panel.
            tableView.setDialogParent(this);
            setLayout(new BorderLayout());
            add(new JScrollPane(tableView), BorderLayout.CENTER);
            add(new StructureListStatusPanel(tableView), BorderLayout.SOUTH);
        }

        StructureTableView getTableView() {
            return tableView;
        }

    }

    private class ModelListener implements MarkushEditorModelListener {

        @Override
        public void exampleListSelectionChanged() {
            updateSelection();
        }

        @Override
        public void listOfExampleListsChanged() {
            updateView();
        }

    }

}

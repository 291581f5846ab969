/*
 * Shows one card per example list of the attached editor model, each card a structure table with a
 * status bar, under a toolbar whose autocompleting combo box picks the current list.
 * setMarkushEditorModel moves the listener to the new model and rebuilds the cards. After that,
 * the model's events drive the view: a change in the set of lists calls updateView, and a change
 * of the current list calls updateSelection. Selection runs both ways: choosing a combo entry asks
 * the model to select that list, and the model's event then shows the matching card and syncs the
 * combo index.
 */
package com.beldetia.markush.gui.editor.view;

import com.beldetia.markush.gui.editor.model.MarkushEditorModel;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.view.StructureListStatusPanel;
import com.beldetia.markush.gui.structures.view.StructureTableView;
import com.beldetia.markush.gui.structures.view.StructureTableViewToolBar;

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

    private static final String NO_EXAMPLE_LISTS_COMPONENT = "no_example_lists";
    private static final String EXAMPLE_LIST_PANEL_PATTERN = "list_%d";

    /**
     * A single listener instance, so removeListener detaches exactly the object that addListener
     * registered earlier.
     */
    private final ModelListener listener = new ModelListener();
    /**
     * Kept in the same order as model.getExampleLists(), so panel i is the card named list_i, and
     * updateSelection can map the model's current index straight to a panel.
     */
    private final List<ExampleListPanel> views = new ArrayList<>();
    private final ValidationViewToolBar toolBar = new ValidationViewToolBar();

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

    /**
     * Passing the model already attached does nothing, which avoids a duplicate listener and a
     * rebuild; passing null detaches from the old model and leaves the view with no lists.
     */
    public void setMarkushEditorModel(MarkushEditorModel model) {
        if (this.model == model) {
            return;
        }

        if (this.model != null) {
            this.model.removeListener(listener);
        }

        this.model = model;

        if (this.model != null) {
            this.model.addListener(listener);
        }

        updateView();
    }

    private void updateView() {
        // Keyed by table-model identity, so a list whose table model object is still in the model
        // keeps its existing panel and table state; an equal but distinct model object gets a new
        // panel.
        Map<StructureTableModel, ExampleListPanel> oldPanels = new IdentityHashMap<>();
        views.forEach(view -> oldPanels.put(view.getTableView().getModel(), view));

        // Every card is removed and re-added because card names come from positions; a list that
        // moved from index 2 to 0 has to be registered again as list_0.
        views.forEach(this::removeCard);
        views.clear();

        List<MarkushEditorModel.ExampleList> exampleLists = (model != null) ? model.getExampleLists() : Collections.emptyList();
        for (MarkushEditorModel.ExampleList exampleList : exampleLists) {
            ExampleListPanel view = oldPanels.get(exampleList.getTableModel());
            views.add(view != null ? view : new ExampleListPanel(exampleList));
        }

        // For example, three lists produce the cards list_0, list_1 and list_2.
        for (int i = 0; i < views.size(); i++) {
            addCardWithoutBorder(views.get(i), String.format(EXAMPLE_LIST_PANEL_PATTERN, i));
        }

        // The combo entries are rebuilt before updateSelection sets the combo index, so that index
        // refers to the new entries.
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
            // This index serves both as the card-name suffix and as the index into views, so it
            // has to lie within the model's current number of lists.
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
     * Toolbar for the structure table with the extract button removed and a combo box of list
     * names added; its table view is switched to the table of the current panel.
     */
    private class ValidationViewToolBar extends StructureTableViewToolBar {

        private final JComboBox<String> searchBox = new JComboBox<>();

        protected ValidationViewToolBar() {
            super(null);

            AutoCompleteDecorator.decorate(searchBox);
            searchBox.setMaximumRowCount(15);
            searchBox.setPreferredSize(new Dimension(150, 22));
            searchBox.setMaximumSize(new Dimension(150, 22));

            searchBox.addItemListener(this::onSearchBoxSelectionChanged);

            remove(extractButton);
            add(createSeparator());
            add(searchBox);

            // This runs while the outer view's field initializer is still executing, so the model
            // is null and the combo starts with no entries.
            updateView();
            updateSelection(null);
        }

        private void updateView() {
            String[] values = (ValidationView.this.model == null)
                    ? new String[0]
                    : ValidationView.this.model.getExampleLists().stream()
                    .map(MarkushEditorModel.ExampleList::getName)
                    .toArray(String[]::new);
            // A DefaultComboBoxModel built from an array preselects its first entry; the
            // updateSelection call that follows moves the selection to the model's current list.
            searchBox.setModel(new DefaultComboBoxModel<>(values));
        }

        private void updateSelection(StructureTableView currentView) {
            setTableView(currentView);

            if (ValidationView.this.model != null) {
                // Calling setSelectedIndex only on a real change keeps a needless item event out
                // of the flow. A value of -1 clears the combo when the model has no current list.
                int oldSelection = searchBox.getSelectedIndex();
                int newSelection = ValidationView.this.model.getCurrentExampleListIndex().orElse(-1);
                if (oldSelection != newSelection) {
                    searchBox.setSelectedIndex(newSelection);
                }
            }
        }

        private void onSearchBoxSelectionChanged(ItemEvent event) {
            // Only SELECTED events count, because a change also fires DESELECTED for the old
            // entry. Combo positions equal model list indices, since the entries are built in
            // getExampleLists order.
            if (event.getStateChange() == ItemEvent.SELECTED && ValidationView.this.model != null) {
                ValidationView.this.model.selectExampleList(searchBox.getSelectedIndex());
            }
        }
    }

    /**
     * Wraps one list's table in a scroll pane with a status bar below it; the panel itself is the
     * parent for the table's dialogs.
     */
    private static class ExampleListPanel extends JPanel {

        private final StructureTableView tableView;

        private ExampleListPanel(MarkushEditorModel.ExampleList exampleList) {
            tableView = new StructureTableView(exampleList.getTableModel());
            // Dialogs that the table opens are positioned relative to this panel.
            tableView.setDialogParent(this);

            setLayout(new BorderLayout());
            add(new JScrollPane(tableView), BorderLayout.CENTER);
            add(new StructureListStatusPanel(tableView), BorderLayout.SOUTH);
        }

        StructureTableView getTableView() {
            return tableView;
        }
    }

    /**
     * Forwards the model's two events to the view: a change of the current list only swaps the
     * card, while a change in the set of lists rebuilds all cards.
     */
    private class ModelListener implements MarkushEditorModel.MarkushEditorModelListener {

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

/*
 * Shows the fragments of the rgroups selected in the fragment model as FragmentListView lists, one
 * per rgroup id, kept in rgroupMap and reused across layouts. With a single selected rgroup, its
 * list fills a panel that tracks the viewport width and scrolls vertically. With several, each
 * list is pinned to one row and stacked in display order in a second scroll pane, with a filler
 * list taking the leftover height. Every model event arrives in onModelChange, which syncs the
 * list set with the model's rgroup ids, refreshes contents and rebuilds the layout as needed. A
 * FragmentFilter hides fragments according to the current claim and falls back to SHOW_ALL when a
 * model selection would be hidden.
 */
package com.beldetia.markush.editor.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.editor.model.FragmentSelectionModel;
import com.beldetia.markush.editor.model.GuiFragmentModel;
import com.beldetia.markush.editor.model.events.ClaimSelectionEvent;
import com.beldetia.markush.editor.model.events.CombinedFragmentModelSelectionEvent;
import com.beldetia.markush.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.editor.model.events.FragmentSelectionEvent;
import com.beldetia.markush.editor.model.events.HitColoringChangeEvent;
import com.beldetia.markush.editor.model.events.ModelCheckedEvent;
import com.beldetia.markush.editor.model.events.RgroupChangeEvent;
import com.beldetia.markush.editor.model.events.RgroupSelectionEvent;
import com.beldetia.markush.editor.model.events.ScaffoldChangeEvent;
import com.beldetia.markush.util.ClaimUtils;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.view.FilteredJList;
import com.beldetia.markush.view.ZoomableScrollPane;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;

/**
 * Bulk editor for markush fragments using multiple rows.
 */
public class MultiLineEditor extends JPanel {

    /**
     * Property name fired by setFragmentFilter with the old and new filter.
     */
    public static final String FRAGMENT_FILTER_PROPERTY_NAME = "fragmentFilter";

    /**
     * Each constant turns a fragment model into a predicate that decides which molecules stay
     * visible in the lists.
     */
    public enum FragmentFilter {

        SHOW_ALL("Show All", fragModel -> mol -> true),
        /**
         * Keeps a molecule when ClaimUtils.isIncluded holds for any claim returned by
         * ClaimUtils.getAncestry for the current claim id; when the current claim has no id,
         * everything is kept.
         */
        HIDE_EXCLUDED_GENERALIZED("Hide Excluded More Specific", fragModel -> mol -> {
            return fragModel
                    .getCurrentClaim()
                    .getClaimId()
                    .map(id -> ClaimUtils.getAncestry(fragModel, id))
                    .map(Collection::stream)
                    .map(s -> s.anyMatch(id -> ClaimUtils.isIncluded(mol, id)))
                    .orElse(true);
        }),
        /**
         * Keeps only molecules included in the current claim itself; when there is no claim id,
         * everything is kept.
         */
        HIDE_EXCLUDED("Hide Excluded", fragModel -> mol -> {
            return fragModel
                    .getCurrentClaim()
                    .getClaimId()
                    .map(id -> ClaimUtils.isIncluded(mol, id))
                    .orElse(true);
        }),
        ;

        private final String displayName;
        private final Function<GuiFragmentModel, Predicate<Molecule>> createPredicate;

        FragmentFilter(String displayName,
                       Function<GuiFragmentModel, Predicate<Molecule>> createPredicate) {
            this.displayName = displayName;
            this.createPredicate = createPredicate;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Predicate<Molecule> createFilter(GuiFragmentModel fragModel) {
            return createPredicate.apply(fragModel);
        }

        /**
         * The button switches the editor to this filter when clicked, and it starts selected only
         * if this filter is the current one.
         */
        public <B extends AbstractButton> B createButton(MultiLineEditor multiLineEditor,
                                                         Supplier<B> constructor) {
            B button = constructor.get();
            button.setText(displayName);
            button.addActionListener(e -> multiLineEditor.setFragmentFilter(this));
            button.setSelected(multiLineEditor.getFragmentFilter() == this);
            return button;
        }

        /**
         * The supplier is called once per constant, so each filter gets its own button, returned
         * in declaration order.
         */
        public static <B extends AbstractButton> List<B> createButtons(MultiLineEditor multiLineEditor,
                                                                       Supplier<B> constructor) {
            return Arrays
                    .stream(values())
                    .map(ff -> ff.createButton(multiLineEditor, constructor))
                    .collect(Collectors.toList());
        }

    }

    private static final int DEFAULT_NODE_SIZE = 100;

    private final GuiFragmentModel fragModel;
    private final FragmentSelectionModel selectionModel;

    /**
     * Maps rgroup id to its list view; it holds lists for all rgroups in the model, while
     * updateContent places only the selected ones into a panel.
     */
    private final Map<Integer, FragmentListView> rgroupMap = new HashMap<>();

    /**
     * Passed to lists on creation; setNodeSize also pushes it to every existing list.
     */
    private int nodeSize = DEFAULT_NODE_SIZE;

    private JPanel contentPanel;
    private ZoomableScrollPane scrollPane;
    private JPanel contentPanelSingle;
    private ZoomableScrollPane scrollPaneSingle;

    private FragmentFilter fragmentFilter = FragmentFilter.HIDE_EXCLUDED_GENERALIZED;

    public MultiLineEditor(GuiFragmentModel fragModel) {
        Preconditions.checkNotNull(fragModel, "Model cannot be null.");
        this.fragModel = fragModel;
        this.selectionModel = fragModel.getSelectionModel();
        // Every model event is routed through onModelChange.
        fragModel.addListener(this::onModelChange);

        setLayout(new BorderLayout());

        // Both scroll panes must exist before updateContent, which chooses one of them.
        initSingleLayout();
        initMultipleLayout();

        // A full update creates and fills a list for every rgroup before the first layout needs
        // them.
        updateFragmentLists(true);
        updateContent();
    }

    public int getNodeSize() {
        return nodeSize;
    }

    public void setNodeSize(int nodeSize) {
        this.nodeSize = nodeSize;
        for (FragmentListView fragList : rgroupMap.values()) {
            fragList.setNodeSize(nodeSize);
        }
    }

    public FragmentFilter getFragmentFilter() {
        return fragmentFilter;
    }

    public void setFragmentFilter(FragmentFilter fragmentFilter) {
        // Setting the current filter again does nothing; otherwise each list gets a fresh
        // predicate built against fragModel, and then the property change fires.
        if (this.fragmentFilter != fragmentFilter) {
            FragmentFilter oldValue = this.fragmentFilter;
            this.fragmentFilter = fragmentFilter;
            rgroupMap.values().forEach(fragList -> fragList.setFilter(fragmentFilter.createFilter(fragModel)));
            firePropertyChange(FRAGMENT_FILTER_PROPERTY_NAME, oldValue, fragmentFilter);
        }
    }

    private void initMultipleLayout() {
        contentPanel = new JPanel();
        contentPanel.setBackground(Color.WHITE);
        contentPanel.setLayout(new GridBagLayout());

        scrollPane = new ZoomableScrollPane(contentPanel);
        scrollPane.setBorder(null);
        // Scrolls 25 pixels per unit step, matching SingleListHolder's increments.
        scrollPane.getVerticalScrollBar().setUnitIncrement(25);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    private void initSingleLayout() {
        contentPanelSingle = new SingleListHolder();
        contentPanelSingle.setBackground(Color.WHITE);
        contentPanelSingle.setLayout(new GridBagLayout());

        scrollPaneSingle = new ZoomableScrollPane(contentPanelSingle);
        scrollPaneSingle.setBorder(null);
        scrollPaneSingle.getViewport().setBackground(Color.WHITE);
        // There is no horizontal scroll bar, because SingleListHolder tracks the viewport width.
        scrollPaneSingle.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * Diffs the model's ids against the mapped ids; for example, model {1,2,3} with map {2,4}
     * creates lists for 1 and 3 and removes 4. Only a full update also refreshes the content of
     * every list.
     */
    private void updateFragmentLists(boolean fullUpdate) {
        Set<Integer> rgroupIds = FragmentModelUtils.collectAllRgroupIds(fragModel);
        Set<Integer> oldRgroupIds = new HashSet<>(rgroupMap.keySet());

        // create new fragment list components
        Sets.difference(rgroupIds, oldRgroupIds).forEach(this::createFragmentList);

        // remove fragment list components for removed rgroups
        Sets.difference(oldRgroupIds, rgroupIds).forEach(this::removeFragmentList);

        if (fullUpdate) {
            rgroupMap.forEach((k, v) -> v.update());
        }
    }

    private void createFragmentList(int rgroupId) {
        FragmentListView fragList = new FragmentListView(this, fragModel, rgroupId, nodeSize);
        fragList.setFilter(fragmentFilter.createFilter(fragModel));
        rgroupMap.put(rgroupId, fragList);
    }

    private void removeFragmentList(int rgroupId) {
        FragmentListView fragList = rgroupMap.get(rgroupId);
        // The list is removed from both panels because it may currently sit in either;
        // Container.remove ignores a component that is not its child.
        rgroupMap.remove(rgroupId);
        contentPanel.remove(fragList);
        contentPanelSingle.remove(fragList);
    }

    private void updateContent() {
        // Everything is rebuilt from the current selection. The lists come from rgroupMap, so each
        // caller syncs it with updateFragmentLists first.
        removeAll();
        contentPanel.removeAll();
        contentPanelSingle.removeAll();

        Set<Integer> selectedRgroupIds = selectionModel.getSelectedRgroupIds();
        if (selectionModel.isSingleRgroupSelection()) {
            // get() needs the selected id set to be non-empty whenever isSingleRgroupSelection is
            // true.
            int rgroupId = selectedRgroupIds
                    .stream()
                    .findFirst()
                    .get();

            FragmentListView fragList = rgroupMap.get(rgroupId);
            // Here the list is given a visible row count of -1, unlike the single row it gets in
            // multiple mode.
            fragList.setVisibleRowCount(-1);

            GridBagConstraints constraints = createGridBagConstraints(1);

            contentPanelSingle.add(fragList, constraints);
            add(scrollPaneSingle, BorderLayout.CENTER);
        }
        else {
            // there are multiple selections
            int counter = 0;
            // Walking the display-sorted ids and skipping unselected ones orders the rows by
            // display order; counter assigns consecutive rows 0, 1, 2 and so on.
            for (int rgroupId : fragModel.collectDisplaySortedRgroupIds()) {
                if (selectedRgroupIds.contains(rgroupId)) {
                    FragmentListView fragList = rgroupMap.get(rgroupId);
                    fragList.setVisibleRowCount(1);
                    contentPanel.add(fragList, createGridBagConstraints(counter++));
                }
            }
            addClearComponent();

            add(scrollPane, BorderLayout.CENTER);
        }

        // Children were replaced, so the layout must be redone and the panel redrawn.
        revalidate();
        repaint();
    }

    /**
     * Adds a dummy list control which absorbs all the remaining space in the
     * panel when the scroll pane is in "multiple selection" mode.
     */
    /*package private*/ void addClearComponent() {
        // The filler goes below every list, and as the only row with weighty it takes all spare
        // height, keeping the lists packed at the top; with 3 lists in rows 0 to 2 it lands in row
        // 4.
        GridBagConstraints constraints = createGridBagConstraints(contentPanel.getComponentCount() + 1);
        constraints.weighty = 1.0;

        JComponent clearComponent = new JList();
        clearComponent.setBackground(Color.WHITE);
        contentPanel.add(clearComponent, constraints);
    }

    private void onModelChange(FragmentModelEvent e) {

        if (e instanceof ScaffoldChangeEvent
                || e instanceof ClaimSelectionEvent
        ) {
            // Scaffold and claim changes refresh every list and rebuild the layout.
            updateFragmentLists(true);
            updateContent();
        }
        else if (e instanceof RgroupChangeEvent) {
            // the fragments of a particular rgroup changed
            updateFragmentLists(false);
            int rgroupId = ((RgroupChangeEvent) e).getRgroupId();
            rgroupMap.get(rgroupId).update();
        }
        else if (e instanceof HitColoringChangeEvent) {
            // Hit colouring refreshes every list's content.
            rgroupMap.values().forEach(FragmentListView::update);
            repaint();
        }
        else if (e instanceof ModelCheckedEvent) {
            repaint();
        }
        else if (e instanceof RgroupSelectionEvent || e instanceof CombinedFragmentModelSelectionEvent) {
            // may switch between single and multiple selection visualization mode
            updateFragmentLists(false);
            updateContent();
        }

        // With SHOW_ALL nothing can be hidden, so the visibility check below is skipped.
        if (fragmentFilter == FragmentFilter.SHOW_ALL) {
            return;
        }

        // A fragment selection event checks only the rgroup it names.
        if (e instanceof FragmentSelectionEvent) {
            // show all fragments if a selected fragment is hidden by the filter
            int rgroupId = ((FragmentSelectionEvent) e).getRgroupId();
            ensureThatSelectedFragmentsAreVisible(Collections.singleton(rgroupId));
        }
        else if (e instanceof CombinedFragmentModelSelectionEvent) {
            List<Integer> rgroupIds = ((CombinedFragmentModelSelectionEvent) e).getSelectedRgroups();
            ensureThatSelectedFragmentsAreVisible(rgroupIds);
        }
    }

    /**
     * For each rgroup, compares the number of selected indices in the list view's view-index
     * selection with the number in the model's selection model; a missing list or model counts as
     * 0. For example, if the model selects 3 fragments but the view shows only 2 selected, one is
     * filtered out and the filter switches to SHOW_ALL, which also fires the property change.
     */
    private void ensureThatSelectedFragmentsAreVisible(Collection<Integer> rgroupsToCheck) {
        boolean selectionsDiffer = rgroupsToCheck
                .stream()
                .anyMatch(rgroupId -> {
                    int viewSelectionSize = Optional
                            .ofNullable(rgroupMap.get(rgroupId))
                            .map(FilteredJList::getSelectionModelWithViewIndices)
                            .map(MultiLineEditor::getSelectionSize)
                            .orElse(0);
                    int modelSelectionSize = Optional
                            .ofNullable(selectionModel.getListSelectionModel(rgroupId))
                            .map(MultiLineEditor::getSelectionSize)
                            .orElse(0);

                    return viewSelectionSize != modelSelectionSize;
                });

        if (selectionsDiffer) {
            setFragmentFilter(FragmentFilter.SHOW_ALL);
        }
    }

    /**
     * Counts the selected indices between the minimum and maximum inclusive; for an empty
     * selection both bounds are -1, so only index -1 is tested.
     */
    private static int getSelectionSize(ListSelectionModel sm) {
        return (int) IntStream
                .rangeClosed(sm.getMinSelectionIndex(), sm.getMaxSelectionIndex())
                .filter(sm::isSelectedIndex)
                .count();
    }

    private GridBagConstraints createGridBagConstraints(int gridy) {
        GridBagConstraints constraints = new GridBagConstraints();
        // Horizontal fill with weightx 1 stretches every row to the panel width, anchored
        // top-left, in the given grid row.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = gridy;

        return constraints;
    }

    /**
     * The same handler goes to both panes, so zooming works in single and multiple mode alike.
     */
    public void setZoomHandler(ZoomableScrollPane.ZoomHandler zoomHandler) {
        scrollPane.setZoomHandler(zoomHandler);
        scrollPaneSingle.setZoomHandler(zoomHandler);
    }

    public static void setShowInclusionLabels(boolean newValue) {
        // This goes through a static renderer setting, so it affects every editor at once.
        FragmentListCellRenderer.setShowInclusionLabel(newValue);
    }

    /**
     * Tracks the viewport width but not its height, so the single list wraps to the visible width
     * and scrolls only vertically, 25 pixels per unit or block step.
     */
    private static final class SingleListHolder extends JPanel implements Scrollable {

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 25;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 25;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

    }

}

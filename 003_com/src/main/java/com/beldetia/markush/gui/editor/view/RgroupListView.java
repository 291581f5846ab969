/*
 * Shows the members of the selected R-groups, keeping one FragmentListView per R-group id found in
 * the model and placing the selected ones into one of two scroll panes. A model listener sends
 * each event kind to a partial or full refresh. updateFragmentLists first brings the map of lists
 * in line with the model's R-group ids, and updateContent then rebuilds the panel from the current
 * selection. With one R-group selected, its list fills a holder that tracks the viewport width;
 * with any other selection, the selected lists are stacked one per row in display order. The
 * FragmentFilter kept here is pushed into every list as a predicate, and it is switched to
 * SHOW_ALL when it would hide a selected fragment.
 */
package com.beldetia.markush.gui.editor.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.common.view.ExtendedMouseAdapter;
import com.beldetia.markush.gui.common.view.FilteredJList;
import com.beldetia.markush.gui.common.view.ZoomableScrollPane;
import com.beldetia.markush.gui.editor.model.FragmentSelectionModel;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.events.ClaimSelectionEvent;
import com.beldetia.markush.gui.editor.model.events.CombinedFragmentModelSelectionEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentSelectionEvent;
import com.beldetia.markush.gui.editor.model.events.HitColoringChangeEvent;
import com.beldetia.markush.gui.editor.model.events.ModelCheckedEvent;
import com.beldetia.markush.gui.editor.model.events.RgroupChangeEvent;
import com.beldetia.markush.gui.editor.model.events.RgroupSelectionEvent;
import com.beldetia.markush.gui.editor.model.events.ScaffoldChangeEvent;
import com.beldetia.markush.util.ClaimUtils;
import com.beldetia.markush.util.FragmentModelUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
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
import javax.swing.SwingUtilities;

/**
 * RgroupListView displays the R-group members in a list view. When the number of selected R-group
 * is more than one, then RgroupListView creates a separate list for each selected R-group, stacked
 * in a GridBagLayout.
 * <p>
 * When a single R-group is selected, then RgroupListView creates a single list view.
 */
public class RgroupListView extends JPanel {

    /**
     * Property name passed to firePropertyChange, but only when setFragmentFilter really changes
     * the filter.
     */
    public static final String FRAGMENT_FILTER_PROPERTY_NAME = "fragmentFilter";

    /**
     * Cell size given to lists created before any call to setNodeSize.
     */
    private static final int DEFAULT_NODE_SIZE = 100;

    private final GuiFragmentModel fragModel;

    private final FragmentSelectionModel selectionModel;

    /**
     * Lists keyed by R-group id; each list is built once and reused across layout rebuilds until
     * its id leaves the model.
     */
    private final Map<Integer, FragmentListView> rgroupMap = new HashMap<>();

    private int nodeSize = DEFAULT_NODE_SIZE;

    /**
     * Panel and pane used when zero or several R-groups are selected; the single-selection pair
     * below is used for exactly one.
     */
    private JPanel contentPanel;

    private ZoomableScrollPane scrollPane;

    private JPanel contentPanelSingle;

    private ZoomableScrollPane scrollPaneSingle;

    /**
     * Filter in effect from construction on; every new list receives a predicate built from it.
     */
    private FragmentFilter fragmentFilter = FragmentFilter.HIDE_EXCLUDED_GENERALIZED;

    /**
     * @param fragModel The underlying {@link GuiFragmentModel}
     */
    public RgroupListView(GuiFragmentModel fragModel) {
        Preconditions.checkNotNull(fragModel, "Model cannot be null.");
        this.fragModel = fragModel;
        // The listener is registered before the panels exist, but the two init calls below must
        // still run before updateFragmentLists and updateContent, because both of those touch the
        // two content panels.
        this.selectionModel = fragModel.getSelectionModel();
        fragModel.addListener(this::onModelChange);

        setLayout(new BorderLayout());
        initSingleLayout();
        initMultipleLayout();

        // A full update on startup creates a list for every R-group id in the model and refreshes
        // each one.
        updateFragmentLists(true);
        updateContent();
    }

    public int getNodeSize() {
        return nodeSize;
    }

    /**
     * Resizes the existing lists; lists created later pick the value up in createFragmentList.
     */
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
        // A repeated call with the same filter does nothing and fires no event.
        if (this.fragmentFilter != fragmentFilter) {
            FragmentFilter oldValue = this.fragmentFilter;
            this.fragmentFilter = fragmentFilter;
            // Each list gets its own predicate, built from the new filter and bound to this view's
            // model.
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
        // Scrolls 25 pixels per step, the same as SingleListHolder's increments.
        scrollPane.getVerticalScrollBar().setUnitIncrement(25);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // A click on the pane's empty area clears the fragment selections, through
        // MouseAdapterImpl.
        scrollPane.addMouseListener(new MouseAdapterImpl());
    }

    private void initSingleLayout() {
        contentPanelSingle = new SingleListHolder();
        contentPanelSingle.setBackground(Color.WHITE);
        contentPanelSingle.setLayout(new GridBagLayout());

        scrollPaneSingle = new ZoomableScrollPane(contentPanelSingle);
        scrollPaneSingle.setBorder(null);
        scrollPaneSingle.getViewport().setBackground(Color.WHITE);
        // No horizontal bar is needed here, because SingleListHolder tracks the viewport width.
        scrollPaneSingle.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPaneSingle.addMouseListener(new MouseAdapterImpl());
    }

    private void updateFragmentLists(boolean fullUpdate) {
        Set<Integer> rgroupIds = FragmentModelUtils.collectAllRgroupIds(fragModel);
        // The keys are copied because Sets.difference returns live views, and iterating a view of
        // rgroupMap's keys while create or remove changes the map would fail. Example: model ids
        // {1,2,3} and keys {2,4} create lists 1 and 3 and remove list 4.
        Set<Integer> oldRgroupIds = new HashSet<>(rgroupMap.keySet());
        Sets.difference(rgroupIds, oldRgroupIds).forEach(this::createFragmentList);
        Sets.difference(oldRgroupIds, rgroupIds).forEach(this::removeFragmentList);
        // Without fullUpdate, the kept lists are not refreshed; callers refresh the one list they
        // need.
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
        rgroupMap.remove(rgroupId);
        // The list is removed from both panels because this code does not track which panel
        // currently holds it.
        contentPanel.remove(fragList);
        contentPanelSingle.remove(fragList);
    }

    private void updateContent() {
        // Clears the view and both panels before re-adding, so a list never keeps a stale parent
        // or grid row.
        removeAll();
        contentPanel.removeAll();
        contentPanelSingle.removeAll();

        Set<Integer> selectedRgroupIds = selectionModel.getSelectedRgroupIds();

        // Single selection
        if (selectionModel.isSingleRgroupSelection()) {
            // Takes the one id from the selected set; it relies on updateFragmentLists having
            // created a list for it.
            int rgroupId = selectedRgroupIds.stream().findFirst().get();
            FragmentListView fragList = rgroupMap.get(rgroupId);
            // -1 lets the list choose its own row count inside the width-tracking holder; the
            // stacked layout below uses 1 instead.
            fragList.setVisibleRowCount(-1);

            GridBagConstraints constraints = createGridBagConstraints(1);
            contentPanelSingle.add(fragList, constraints);
            add(scrollPaneSingle, BorderLayout.CENTER);

        // Multiple selection
        } else {
            int counter = 0;
            // Walks the display order, not the selected set, so the rows follow the model's
            // ordering. Example: order [3,1,5] with {5,3} selected puts 3 in row 0 and 5 in row 1.
            for (int rgroupId : fragModel.collectDisplaySortedRgroupIds()) {
                if (selectedRgroupIds.contains(rgroupId)) {
                    FragmentListView fragList = rgroupMap.get(rgroupId);
                    fragList.setVisibleRowCount(1);

                    contentPanel.add(fragList, createGridBagConstraints(counter++));
                }
            }

            // Added after the lists, so its row index lies below all of them.
            addClearComponent();
            add(scrollPane, BorderLayout.CENTER);
        }

        // Revalidation is needed because children were swapped; without it the old layout would
        // stay on screen.
        revalidate();
        repaint();
    }

    /**
     * Adds a pushable, invisible component to the content panel that fills up the free space below
     * the other components.
     */
    void addClearComponent() {
        // The row is the component count plus one, so it always lies below the lists: two lists in
        // rows 0 and 1 put the filler in row 3, and the empty row 2 takes no height.
        GridBagConstraints constraints = createGridBagConstraints(contentPanel.getComponentCount() + 1);
        // All spare vertical space goes to this filler, so the lists stay packed at the top.
        constraints.weighty = 1.0;
        JComponent clearComponent = new JList<>();
        clearComponent.setBackground(Color.WHITE);
        contentPanel.add(clearComponent, constraints);
    }

    private void onModelChange(FragmentModelEvent e) {
        // A scaffold or claim change may change both the R-group ids and the claim the filter
        // predicates read, so every list is rebuilt and refreshed.
        if (e instanceof ScaffoldChangeEvent || e instanceof ClaimSelectionEvent) {
            updateFragmentLists(true);
            updateContent();

        } else if (e instanceof RgroupChangeEvent) {
            // Brings the lists in line with the model's ids, then refreshes only the changed
            // R-group; its list may just have been removed, hence the Optional.
            updateFragmentLists(false);
            int rgroupId = ((RgroupChangeEvent) e).getRgroupId();
            Optional.ofNullable(rgroupMap.get(rgroupId)).ifPresent(FragmentListView::update);

        } else if (e instanceof HitColoringChangeEvent) {
            rgroupMap.values().forEach(FragmentListView::update);
            repaint();

        } else if (e instanceof ModelCheckedEvent) {
            repaint();

        } else if (e instanceof RgroupSelectionEvent || e instanceof CombinedFragmentModelSelectionEvent) {
            updateFragmentLists(false);
            updateContent();
        }

        // SHOW_ALL hides nothing, so no selection can be hidden and the check is skipped.
        if (fragmentFilter == FragmentFilter.SHOW_ALL) {
            return;
        }

        if (e instanceof FragmentSelectionEvent) {
            int rgroupId = ((FragmentSelectionEvent) e).getRgroupId();
            ensureThatSelectedFragmentsAreVisible(Collections.singleton(rgroupId));

        } else if (e instanceof CombinedFragmentModelSelectionEvent) {
            List<Integer> rgroupIds = ((CombinedFragmentModelSelectionEvent) e).getSelectedRgroups();
            ensureThatSelectedFragmentsAreVisible(rgroupIds);
        }

    }

    /**
     * Changes {@link FragmentFilter} to {@link FragmentFilter#SHOW_ALL} if any of the selected
     * fragments is hidden by the current filter.
     *
     * @param rgroupsToCheck The R-groups to check
     */
    private void ensureThatSelectedFragmentsAreVisible(Collection<Integer> rgroupsToCheck) {
        // A selected fragment that the filter hides has no view row, so the view-side count falls
        // below the model's count. Example: the model selects 3 fragments and one of them is
        // excluded, so 2 is not equal to 3 and the filter switches to SHOW_ALL. A missing list or
        // missing model selection counts as 0.
        boolean selectionsDiffer = rgroupsToCheck.stream().anyMatch(rgroupId -> {
            int viewSelectionSize = Optional.ofNullable(rgroupMap.get(rgroupId))
                    .map(FilteredJList::getSelectionModelWithViewIndices)
                    .map(RgroupListView::getSelectionSize)
                    .orElse(0);
            int modelSelectionSize = Optional.ofNullable(selectionModel.getListSelectionModel(rgroupId))
                    .map(RgroupListView::getSelectionSize)
                    .orElse(0);
            return viewSelectionSize != modelSelectionSize;
        });

        if (selectionsDiffer) {
            // setFragmentFilter pushes SHOW_ALL into every list and fires the property change.
            setFragmentFilter(FragmentFilter.SHOW_ALL);
        }
    }

    private static int getSelectionSize(ListSelectionModel sm) {
        // Counts the selected indices between the lowest and highest selected index. Example:
        // {2,5} gives the range 2..5 and a count of 2. An empty selection gives -1..-1, where
        // index -1 is not selected, so the result is 0.
        return (int) IntStream.rangeClosed(sm.getMinSelectionIndex(), sm.getMaxSelectionIndex())
                .filter(sm::isSelectedIndex).count();
    }

    private GridBagConstraints createGridBagConstraints(int gridy) {
        GridBagConstraints constraints = new GridBagConstraints();
        // One column: each list spans the full width, anchored to the top left, in row gridy.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = gridy;
        return constraints;
    }

    public void setZoomHandler(ZoomableScrollPane.ZoomHandler zoomHandler) {
        // The same handler goes to both panes, so zooming works whichever pane is shown.
        scrollPane.setZoomHandler(zoomHandler);
        scrollPaneSingle.setZoomHandler(zoomHandler);
    }

    public static void setShowInclusionLabels(boolean newValue) {
        // Sets a class-level value on FragmentListCellRenderer; it is not tied to this instance.
        FragmentListCellRenderer.setShowInclusionLabel(newValue);
    }

    private class MouseAdapterImpl extends ExtendedMouseAdapter {

        @Override
        public void mouseClicked0(MouseEvent e) {
            // Only a single left click clears the selections; other buttons and multi-clicks are
            // ignored.
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                selectionModel.clearFragmentSelections();
            }
        }
    }

    /**
     * Filters that control which fragments are shown in the R-group lists.
     */
    public enum FragmentFilter {
        /**
         * Shows all fragments.
         */
        SHOW_ALL("Show All", fragModel -> mol -> true),


        /**
         * Fragments are visible if they are included in any claim of the current claim's ancestry.
         */
        HIDE_EXCLUDED_GENERALIZED("Hide Excluded More Specific",
                fragModel -> mol -> fragModel.getCurrentClaim().getClaimId().map(id ->
                        ClaimUtils.getAncestry(fragModel, id).stream().anyMatch(
                                cid -> ClaimUtils.isIncluded(mol, cid)
                        )
                ).orElse(true)),

        /**
         * Fragments are visible if they are included in the current claim.
         */
        HIDE_EXCLUDED("Hide Excluded",
                fragModel -> mol -> fragModel.getCurrentClaim().getClaimId().map(id ->
                        ClaimUtils.isIncluded(mol, id)
                ).orElse(true));


        private final String displayName;

        /**
         * Maps a model to a molecule predicate. The claim lookups sit inside the molecule lambda,
         * so the current claim is read again on every test. With no claim id, every molecule
         * passes because of orElse(true).
         */
        private final Function<GuiFragmentModel, Predicate<Molecule>> createPredicate;

        FragmentFilter(String displayName, Function<GuiFragmentModel, Predicate<Molecule>> createPredicate) {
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
         * The button's text and selected state come from this constant, and clicking it applies
         * the constant; the selected state is read only here, at creation.
         */
        public <B extends AbstractButton> B createButton(RgroupListView rgroupListView, Supplier<B> constructor) {
            B button = constructor.get();
            button.setText(displayName);
            button.addActionListener(e -> rgroupListView.setFragmentFilter(this));
            button.setSelected(rgroupListView.getFragmentFilter() == this);
            return button;
        }

        public static <B extends AbstractButton> List<B> createButtons(RgroupListView rgroupListView, Supplier<B> constructor) {
            // Creates one button per constant, in declaration order.
            return Arrays.stream(FragmentFilter.values())
                    .map(ff -> ff.createButton(rgroupListView, constructor))
                    .collect(Collectors.toList());
        }

    }

    /**
     * View for the single-selection pane: it tracks the viewport width but not its height, so
     * content is laid out to the visible width and scrolls vertically 25 pixels per unit or block
     * step.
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

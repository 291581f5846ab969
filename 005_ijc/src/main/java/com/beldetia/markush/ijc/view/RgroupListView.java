/*
 * Keeps one FragmentListView per R-group id found in the model and shows the lists of the selected
 * R-groups. With a single selected R-group, its list fills a scroll pane that tracks the viewport
 * width. Otherwise, the selected lists are stacked one per row in display order, followed by a
 * filler. Each selection change first syncs which lists exist, then rebuilds both content panels
 * and swaps the matching scroll pane into the center.
 */
package com.beldetia.markush.ijc.view;

import com.beldetia.markush.ijc.model.FragmentSelectionModel;
import com.beldetia.markush.ijc.model.GuiFragmentModel;
import com.beldetia.markush.model.FragmentModelUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;

@Deprecated
class RgroupListView extends JPanel
{
    private static final int DEFAULT_NODE_SIZE = 100;

    private final GuiFragmentModel fragModel;
    private final FragmentSelectionModel selectionModel;
    /**
     * Keyed by R-group id. It holds a list for every id in the model, not only the selected ones.
     */
    private final Map<Integer, FragmentListView> rgroupMap = new HashMap<>();

    private int nodeSize = DEFAULT_NODE_SIZE;

    private JPanel contentPanel;
    private JScrollPane scrollPane;
    private JPanel contentPanelSingle;
    private JScrollPane scrollPaneSingle;

    RgroupListView(GuiFragmentModel fragModel)
    {
        Objects.requireNonNull(fragModel, "Model cannot be null.");

        this.fragModel = fragModel;
        this.selectionModel = fragModel.getSelectionModel();
        fragModel.addSelectionListener(this::onModelChange);

        setLayout(new BorderLayout());

        initSingleLayout();
        initMultipleLayout();

        updateFragmentLists(true);
        updateContent();
    }

    public int getNodeSize() {
        return nodeSize;
    }

    /**
     * The new size is pushed to existing lists, and createFragmentList passes it on to lists made
     * later.
     */
    public void setNodeSize(int nodeSize)
    {
        this.nodeSize = nodeSize;

        for (FragmentListView fragList : rgroupMap.values()) {
            fragList.setNodeSize(nodeSize);
        }
    }

    private void initMultipleLayout()
    {
        contentPanel = new JPanel();
        contentPanel.setBackground(Color.WHITE);
        contentPanel.setLayout(new GridBagLayout());

        scrollPane = new JScrollPane(contentPanel);
        scrollPane.setBorder(null);
        scrollPane.getVerticalScrollBar().setUnitIncrement(25);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    private void initSingleLayout()
    {
        contentPanelSingle = new SingleListHolder();

        contentPanelSingle.setBackground(Color.WHITE);
        contentPanelSingle.setLayout(new GridBagLayout());

        scrollPaneSingle = new JScrollPane(contentPanelSingle);
        scrollPaneSingle.setBorder(null);
        scrollPaneSingle.getViewport().setBackground(Color.WHITE);
        scrollPaneSingle.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * Example: model ids {1,2,3} and map keys {2,4} create lists 1 and 3, remove list 4, and keep
     * list 2. Only a full update calls update() on every list. The selection path passes false, so
     * kept lists are not refreshed there.
     */
    private void updateFragmentLists(boolean fullUpdate)
    {
        Set<Integer> rgroupIds = FragmentModelUtils.collectAllRgroupIds(fragModel);
        // The key set is copied because removeFragmentList edits rgroupMap while this set is
        // streamed. Streaming the live key view would fail with a ConcurrentModificationException.
        Set<Integer> oldRgroupIds = new HashSet<>(rgroupMap.keySet());

        rgroupIds.stream()
                .filter(id -> !oldRgroupIds.contains(id))
                .forEach(this::createFragmentList);

        oldRgroupIds.stream()
                .filter(id -> !rgroupIds.contains(id))
                .forEach(this::removeFragmentList);

        if (fullUpdate) {
            rgroupMap.forEach((k, v) -> v.update());
        }
    }

    private void createFragmentList(int rgroupId)
    {
        rgroupMap.put(rgroupId, new FragmentListView(fragModel, rgroupId, nodeSize));
    }

    private void removeFragmentList(int rgroupId) {
        FragmentListView fragList = rgroupMap.get(rgroupId);
        rgroupMap.remove(rgroupId);

        // The list may sit in either panel, so it is removed from both.
        contentPanel.remove(fragList);
        contentPanelSingle.remove(fragList);
    }

    private void updateContent()
    {
        // Clears this panel and both content panels, so a list is never left attached to the
        // layout it no longer belongs to.
        removeAll();

        // Clear all content
        contentPanel.removeAll();
        contentPanelSingle.removeAll();

        Set<Integer> selectedRgroupIds = selectionModel.getSelectedRgroupIds();
        if (selectionModel.isSingleRgroupSelection())
        {
            // In the single case the selected set has one element, so findFirst is taken directly.
            int rgroupId = selectedRgroupIds.stream().findFirst().get();

            FragmentListView fragList = rgroupMap.get(rgroupId);
            // The single layout uses row count -1, while the stacked layout below uses 1.
            fragList.setVisibleRowCount(-1);

            GridBagConstraints constraints = createGridBagConstraints(1);
            contentPanelSingle.add(fragList, constraints);

            add(scrollPaneSingle, BorderLayout.CENTER);
        } else {
            // counter gives consecutive grid rows 0, 1, 2 in the order of
            // collectDisplaySortedRgroupIds. Ids that are not selected are skipped without using a
            // row.
            int counter = 0;
            for (int rgroupId : fragModel.collectDisplaySortedRgroupIds())
            {
                if (selectedRgroupIds.contains(rgroupId))
                {
                    FragmentListView fragList = rgroupMap.get(rgroupId);
                    fragList.setVisibleRowCount(1);

                    contentPanel.add(fragList, createGridBagConstraints(counter++));
                }
            }
            addClearComponent();
            add(scrollPane, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    /**
     * Adds an empty white list below every row, at gridy equal to the component count plus one
     * (three lists give row 4). Its weighty of 1.0 takes all spare height, so the weightless lists
     * stay packed at the top.
     */
    void addClearComponent()
    {
        GridBagConstraints constraints = createGridBagConstraints(contentPanel.getComponentCount() + 1);

        constraints.weighty = 1.0;
        JComponent clearComponent = new JList<String>();
        clearComponent.setBackground(Color.WHITE);
        contentPanel.add(clearComponent, constraints);
    }

    private void onModelChange()
    {
        updateFragmentLists(false);
        updateContent();
    }

    /**
     * Fills horizontally with full width weight and no vertical weight, anchored to the top left
     * of its cell.
     */
    private GridBagConstraints createGridBagConstraints(int gridy)
    {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = gridy;
        return constraints;
    }

    /**
     * Tracking the viewport width makes the panel as wide as the visible area, so content never
     * needs horizontal scrolling. Height is not tracked, so tall content scrolls vertically in
     * fixed 25 px steps.
     */
    private static final class SingleListHolder extends JPanel implements Scrollable
    {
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

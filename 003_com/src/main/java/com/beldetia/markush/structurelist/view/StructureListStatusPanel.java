/*
 * Shows two labels under a structure list or table: the number of selected structures, and the
 * matching count as valid over total. Selection events refresh the first; row-count and
 * hit-coloring model events refresh the second. When validation has finished and some structure
 * does not match, the matching label acts as a button. Hovering highlights it, and a left click
 * selects the next invalid structure after the current selection, wrapping around, and scrolls the
 * view to it. updateMatchingLabel sets the hasInvalidStructure flag that the mouse handlers read.
 */
package com.beldetia.markush.structurelist.view;

import com.beldetia.markush.hitcoloring.HitColoringController;
import com.beldetia.markush.hitcoloring.HitColoringOptions;
import com.beldetia.markush.hitcoloring.StructureValidationStatus;
import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.structurelist.model.events.RowCountChangeEvent;
import com.beldetia.markush.structurelist.model.events.StructureTableModelEvent;
import com.beldetia.markush.structurelist.model.events.StructureTableRowHitColoringEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;

public class StructureListStatusPanel extends JPanel {

    private static final String SELECTED_LABEL_PATTERN = "Selected: %d";
    private static final String MATCHING_LABEL_PATTERN = "Matching: %s / %d";
    private static final String MATCHING_LABEL_DISABLED_TEXT = "Validation disabled";

    private static final Color MATCHING_LABEL_COLOR_VALID = Color.BLACK;
    private static final Color MATCHING_LABEL_COLOR_INVALID = new Color(192, 0, 0);
    private static final Color MATCHING_LABEL_HOVER_BACKGROUND = new Color(220, 220, 220);

    private static final String MATCHING_LABEL_TOOL_TIP = "Click here to select the next unmatching structure";

    static final int MATCHING_LABEL_WIDTH = 150;
    static final int SELECTED_LABEL_WIDTH = 100;
    /**
     * 150 + 100 = 250, used by StructureListPanel as the width of its status area.
     */
    static final int PANEL_WIDTH = MATCHING_LABEL_WIDTH + SELECTED_LABEL_WIDTH;

    private final StructureTableModel tableModel;
    /**
     * Either view type; selectNextInvalidMol checks which one it is before scrolling.
     */
    private final JComponent mainView;
    private final JLabel matchingLabel;
    private final JLabel selectedLabel;

    // If hasInvalidStructure is true then we can set up click on matchingLabel.
    private boolean hasInvalidStructure;

    /**
     * Construct the panel for a structure table shown with {@link StructureListView}.
     * @param mainView the main view of structures
     */
    public StructureListStatusPanel(StructureListView mainView) {
        this(mainView.getTableModel(), mainView);
    }

    /**
     * Construct the panel for a structure table shown with {@link StructureTableView}.
     * @param mainView the main view of structures
     */
    public StructureListStatusPanel(StructureTableView mainView) {
        this(mainView.getTableModel(), mainView);
    }

    private StructureListStatusPanel(StructureTableModel tableModel, JComponent mainView) {
        this.tableModel = tableModel;
        this.mainView = mainView;
        matchingLabel = new JLabel("", SwingConstants.CENTER);
        selectedLabel = new JLabel("", SwingConstants.CENTER);
        // Both labels are capped at a horizontal scroll bar's preferred height.
        int height = new JScrollBar(JScrollBar.HORIZONTAL).getPreferredSize().height;
        matchingLabel.setMaximumSize(new Dimension(MATCHING_LABEL_WIDTH, height));
        selectedLabel.setMaximumSize(new Dimension(SELECTED_LABEL_WIDTH, height));
        matchingLabel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY));
        // Opaque so the hover background set in initMatchingLabelActions is painted.
        matchingLabel.setOpaque(true);
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        add(matchingLabel);
        add(selectedLabel);
        initMatchingLabelActions();
        // Selection changes cannot alter the matching counts, so they refresh only the selected
        // label.
        tableModel.addListener(this::onTableModelChange);
        tableModel.addListSelectionListener(e -> updateSelectedLabel());
        updateSelectedLabel();
        updateMatchingLabel();
    }

    private void onTableModelChange(StructureTableModelEvent e) {
        // Only row-count and hit-coloring events can change the matching counts; other events are
        // ignored.
        if (e instanceof RowCountChangeEvent ||
                e instanceof StructureTableRowHitColoringEvent) {
            updateMatchingLabel();
        }
    }

    private void updateSelectedLabel() {
        selectedLabel.setText(String.format(SELECTED_LABEL_PATTERN, tableModel.getSelectedCount()));
        selectedLabel.setForeground(tableModel.size() == 0 ? Color.GRAY : Color.BLACK);
    }

    private void updateMatchingLabel() {
        // With validation off, the label shows no counts and clicks do nothing.
        if (HitColoringController.getCommonOptions().getValidationMode()
                == HitColoringOptions.ValidationMode.NO_VALIDATION) {
            hasInvalidStructure = false;
            matchingLabel.setText(MATCHING_LABEL_DISABLED_TEXT);
            matchingLabel.setForeground(Color.GRAY);
            matchingLabel.setToolTipText(null);
        } else {
            boolean validationInProgress = tableModel.isValidationInProgress();
            int totalCount = tableModel.size();
            int validCount = tableModel.getValidStructureCount();
            // While validation runs, the valid count shows as "?" and clicks are off. For example,
            // 7 of 10 valid after validation gives "Matching: 7 / 10" in red, with the tooltip.
            hasInvalidStructure = validCount != totalCount && !validationInProgress;
            String validCountStr = validationInProgress ? "?" : String.valueOf(validCount);
            matchingLabel.setText(String.format(MATCHING_LABEL_PATTERN, validCountStr, totalCount));

            // An empty table gives "Matching: 0 / 0" in gray.
            if (totalCount == 0) {
                matchingLabel.setForeground(Color.GRAY);
                matchingLabel.setToolTipText(null);
            } else if (hasInvalidStructure) {
                matchingLabel.setForeground(MATCHING_LABEL_COLOR_INVALID);
                matchingLabel.setToolTipText(MATCHING_LABEL_TOOL_TIP);
            } else {
                matchingLabel.setForeground(MATCHING_LABEL_COLOR_VALID);
                matchingLabel.setToolTipText(null);
            }
        }
    }

    private void initMatchingLabelActions() {
        // The background from before any hover is captured once and restored on every exit.
        Color origBackground = matchingLabel.getBackground();
        matchingLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (hasInvalidStructure) {
                    matchingLabel.setBackground(MATCHING_LABEL_HOVER_BACKGROUND);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                matchingLabel.setBackground(origBackground);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Only a left-button release acts. The flag is read at event time, so a label that
                // has turned valid in the meantime ignores the click.
                if (hasInvalidStructure && e.getButton() == MouseEvent.BUTTON1) {
                    selectNextInvalidMol();
                }
            }
        });
    }

    private void selectNextInvalidMol() {
        int index = getNextInvalidIndex();
        if (index >= 0) {
            // Replaces any selection with just the found row, so the next click searches after it.
            tableModel.setSelectedIndices(Collections.singletonList(index));
            if (mainView instanceof StructureListView) {
                StructureListView listView = (StructureListView) mainView;
                listView.scrollRectToVisible(listView.getCellBounds(index, index));
                listView.requestFocus();
            } else if (mainView instanceof StructureTableView) {
                StructureTableView tableView = (StructureTableView) mainView;
                // The table view's row order can differ from the model's, so the model index is
                // converted to a view row before scrolling.
                tableView.scrollRowToVisible(tableView.convertRowIndexToView(index));
                tableView.requestFocus();
            }
        }
    }

    /**
     * Get the next unmatching structure's index.
     */
    private int getNextInvalidIndex() {
        List<Integer> selectedStructures = tableModel.getSelectedIndices();
        // Searches circularly, starting after the highest selected index (or at 0 with no
        // selection) and checking each row once. For example, size 5 with row 3 selected checks
        // rows 4, 0, 1, 2, 3. Returns -1 when every row is VALID or the table is empty.
        int offset = selectedStructures.isEmpty() ? 0 : Collections.max(selectedStructures) + 1;
        int size = tableModel.size();
        for (int i = offset; i < offset + size; i++) {
            // One subtraction is enough to wrap, because i stays below 2 * size while the
            // selection lies within the table.
            int index = i >= size ? i - size : i;
            if (tableModel.getValidationStatus(index) != StructureValidationStatus.VALID) {
                return index;
            }
        }
        return -1;
    }

}

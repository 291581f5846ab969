/*
 * Status strip for a structure list or table with two labels: how many structures match the
 * Markush structure, with the current claim when it has a number, and how many are selected. Model
 * events for row-count changes and hit coloring refresh the matching label, and selection events
 * refresh the selected label. When validated structures are not all valid, the matching label
 * turns red, and a left-click on it selects the next structure that is not VALID after the current
 * selection, wrapping around, then scrolls the list or table to it. The hasInvalidStructure field,
 * set by updateMatchingLabel, gates both the hover highlight and the click.
 */
package com.beldetia.markush.gui.structures.view;

import com.beldetia.markush.gui.hitcoloring.HitColoringController;
import com.beldetia.markush.gui.hitcoloring.HitColoringOptions;
import com.beldetia.markush.gui.hitcoloring.StructureValidationStatus;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.model.events.RowCountChangeEvent;
import com.beldetia.markush.gui.structures.model.events.StructureTableModelEvent;
import com.beldetia.markush.gui.structures.model.events.StructureTableRowHitColoringEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;

public class StructureListStatusPanel extends JPanel {
  private static final String SELECTED_LABEL_PATTERN = "Selected: %d";
  /**
   * The count uses %s because it may be "?" while validation runs.
   */
  private static final String MATCHING_LABEL_PATTERN_WITH_CLAIMS = "Matching: %s / %d (Claim %s)";
  private static final String MATCHING_LABEL_PATTERN_WITHOUT_CLAIMS = "Matching: %s / %d";
  private static final String MATCHING_LABEL_DISABLED_TEXT = "Validation disabled";
  private static final Color MATCHING_LABEL_COLOR_VALID = Color.BLACK;
  private static final Color MATCHING_LABEL_COLOR_INVALID = new Color(192, 0, 0);
  private static final Color MATCHING_LABEL_HOVER_BACKGROUND = new Color(220, 220, 220);
  private static final String MATCHING_LABEL_TOOL_TIP = "Click here to select the next unmatching structure";

  /**
   * Package-visible width that StructureListPanel gives the status area; updateMatchingLabel
   * splits it between the two labels.
   */
  static final int PANEL_WIDTH = 360;

  private final StructureTableModel tableModel;
  private final JComponent mainView;
  private final JLabel matchingLabel;
  private final JLabel selectedLabel;
  /**
   * Recomputed on every matching-label update; it stays false while validation is off or still
   * running, so the click does nothing then.
   */
  private boolean hasInvalidStructure;

  public StructureListStatusPanel(StructureListView mainView) {
    this(mainView.getTableModel(), mainView);
  }

  public StructureListStatusPanel(StructureTableView mainView) {
    this(mainView.getTableModel(), mainView);
  }

  /**
   * Both public constructors lead here; mainView is kept only to scroll and focus it after a
   * click.
   */
  private StructureListStatusPanel(StructureTableModel tableModel, JComponent mainView) {
    this.tableModel = tableModel;
    this.mainView = mainView;
    matchingLabel = new JLabel("", SwingConstants.CENTER);
    selectedLabel = new JLabel("", SwingConstants.CENTER);
    matchingLabel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY));
    matchingLabel.setOpaque(true);

    setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
    add(matchingLabel);
    add(selectedLabel);

    initMatchingLabelActions();

    // These listeners are added to the model and are not removed anywhere in this class.
    tableModel.addListener(this::onTableModelChange);
    tableModel.addListSelectionListener(e -> updateSelectedLabel());

    updateSelectedLabel();
    updateMatchingLabel();
  }

  private void onTableModelChange(StructureTableModelEvent e) {
    // Only row-count and hit-coloring events refresh the matching label; all other model events
    // are ignored.
    if (e instanceof RowCountChangeEvent || e instanceof StructureTableRowHitColoringEvent) {
      updateMatchingLabel();
    }
  }

  private void updateSelectedLabel() {
    selectedLabel.setText(String.format(SELECTED_LABEL_PATTERN, tableModel.getSelectedCount()));
    // Grey text when the model holds no structures.
    selectedLabel.setForeground(tableModel.size() == 0 ? Color.GRAY : Color.BLACK);
  }

  private void updateMatchingLabel() {
    // The validation mode is read from the common options each time, so switching it off takes
    // effect on the next update.
    if (HitColoringController.getCommonOptions().getValidationMode()
        == HitColoringOptions.ValidationMode.NO_VALIDATION) {
      hasInvalidStructure = false;
      matchingLabel.setText(MATCHING_LABEL_DISABLED_TEXT);
      matchingLabel.setForeground(Color.GRAY);
      matchingLabel.setToolTipText(null);
    }
    else {
      boolean validationInProgress = tableModel.isValidationInProgress();
      int totalCount = tableModel.size();
      int validCount = tableModel.getValidStructureCount();
      // While validation runs, the count is unknown and is shown as "?", and the panel is not
      // marked invalid. For example, 7 of 10 valid after validation gives "Matching: 7 / 10" in
      // red.
      hasInvalidStructure = validCount != totalCount && !validationInProgress;

      String validCountStr = validationInProgress ? "?" : String.valueOf(validCount);
      Optional<Integer> claimNumber = tableModel.getFragmentModel().getCurrentClaim().getNumber();
      matchingLabel.setText(claimNumber.isPresent() ?
                            String.format(MATCHING_LABEL_PATTERN_WITH_CLAIMS, validCountStr, totalCount,
                                          claimNumber.get()) :
                            String.format(MATCHING_LABEL_PATTERN_WITHOUT_CLAIMS, validCountStr, totalCount));

      // maximum size for JLabels in BoxLayout seem to change depending on the length of
      // text contained, tweaking them to the specified size here to have them properly formatted
      int height = new JScrollBar(SwingConstants.HORIZONTAL).getPreferredSize().height;
      // With a claim number, the matching label gets two thirds of 360, which is 240 px, and the
      // selected label gets 120; without one, each gets 180. The height is a horizontal scroll
      // bar's preferred height.
      matchingLabel.setMaximumSize(new Dimension(claimNumber.isPresent() ? PANEL_WIDTH * 2 / 3 : PANEL_WIDTH / 2,
                                                 height));
      selectedLabel.setMaximumSize(new Dimension(claimNumber.isPresent() ? PANEL_WIDTH / 3 : PANEL_WIDTH / 2, height));

      // An empty model shows grey text and no tooltip.
      if (totalCount == 0) {
        matchingLabel.setForeground(Color.GRAY);
        matchingLabel.setToolTipText(null);
      }
      else if (hasInvalidStructure) {
        matchingLabel.setForeground(MATCHING_LABEL_COLOR_INVALID);
        matchingLabel.setToolTipText(MATCHING_LABEL_TOOL_TIP);
      }
      else {
        matchingLabel.setForeground(MATCHING_LABEL_COLOR_VALID);
        matchingLabel.setToolTipText(null);
      }
    }
  }

  private void initMatchingLabelActions() {
    // The background is captured once at setup and restored when the mouse leaves.
    final Color origBackground = matchingLabel.getBackground();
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
        // Reacts only to a left-button release, and only while invalid structures exist.
        if (hasInvalidStructure && e.getButton() == MouseEvent.BUTTON1) {
          selectNextInvalidMol();
        }
      }
    });
  }

  private void selectNextInvalidMol() {
    int index = getNextInvalidIndex();
    if (index >= 0) {
      // Replaces any previous selection with just this structure.
      tableModel.setSelectedIndices(Collections.singletonList(index));

      if (mainView instanceof StructureListView) {
        StructureListView listView = (StructureListView)mainView;
        listView.scrollRectToVisible(listView.getCellBounds(index, index));
        listView.requestFocus();
      }
      else if (mainView instanceof StructureTableView) {
        StructureTableView tableView = (StructureTableView)mainView;
        // The table may order its rows differently from the model, so the model index is converted
        // to a view row before scrolling.
        tableView.scrollRowToVisible(tableView.convertRowIndexToView(index));
        tableView.requestFocus();
      }
    }
  }

  private int getNextInvalidIndex() {
    List<Integer> selectedStructures = tableModel.getSelectedIndices();
    // The search starts after the highest selected index and wraps around. For example, with size
    // 5 and selection [1, 3], the offset is 4 and it checks 4, 0, 1, 2, 3. It returns -1 when
    // every structure is VALID or the model is empty.
    int offset = selectedStructures.isEmpty() ? 0 : Collections.max(selectedStructures) + 1;
    int size = tableModel.size();
    for (int i = offset; i < offset + size; i++) {
      int index = i >= size ? i - size : i;
      if (tableModel.getValidationStatus(index) != StructureValidationStatus.VALID) {
        return index;
      }
    }

    return -1;
  }
}

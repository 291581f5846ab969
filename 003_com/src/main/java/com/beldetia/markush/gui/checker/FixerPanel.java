/*
 * Shows a structure checker runner's results as rows of a problem table and lets the user fix the
 * selected row, fix all rows, or read a checker's help text. A FixerPanelModel supplies the runner
 * and the fix actions. setModel wraps either a fragment model or a structure table model,
 * subscribes to its check events, and stores a matching detach action in removeListeners so the
 * next setModel or clear unsubscribes it. Each such event and each model change runs update, which
 * rebuilds the table from the runner's result list and recomputes the buttons.
 */
package com.beldetia.markush.gui.checker;

import beldetia.checkers.InvalidChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.modules.checker.CheckerResultWrapper;
import beldetia.marvin.sketch.swing.modules.checker.CheckerTable;
import beldetia.struc.RgMolecule;

import com.beldetia.icons.Icons;
import com.beldetia.markush.checker.MarkushCheckerResult;
import com.beldetia.markush.gui.editor.model.FragmentModelChecker;
import com.beldetia.markush.gui.editor.model.FragmentModelListener;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.gui.editor.model.events.ModelCheckedEvent;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.model.events.StructureTableModelEvent;
import com.beldetia.markush.gui.structures.model.events.StructureTableModelListener;
import com.beldetia.markush.gui.structures.model.events.StructureTableRowCheckedEvent;
import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.model.ClaimId;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This panel holds a table with problems and common actions for fixing them.
 */
public class FixerPanel extends JPanel {

    private static final String EMPTY_TABLE_MESSAGE = "No problems found.";
    private static final String FIXER_COLUMN_TITLE = "Problem list";

    private static final String TOOLTIP_EXTRA_FOR_NO_FIXERS = "<i>This problem cannot be fixed</i>";
    private static final String TOOLTIP_EXTRA_FOR_FIXERS = "<i>You can apply a fix for this problem</i>";
    private static final String TOOLTIP_FIX_ALL = "Try to fix all problems in the list with the specified options.";
    private static final String TOOLTIP_FIX_SELECTED = "Try to fix the selected problem with the specified option.";
    private static final String TOOLTIP_INFO = "Show the description of the selected structure checker.";
    private static final ImageIcon ERROR_ICON = Icons.getIcon("checker/statusbar_checker_warning16.png");

    /**
     * Shared placeholder model used before any setModel and after clear; its null runner makes
     * update show an empty table with the error banner hidden.
     */
    private static final FixerPanelModel EMPTY_MODEL = new EmptyFixerPanelModel();

    private CheckerTable fixersTable = null;
    private JButton fixButton = null;
    private JButton fixAllButton = null;
    private JButton infoButton = null;
    private JPanel errorPanel = null;

    /**
     * While true, Fix Selected and Fix All stay disabled; update resets it to false whenever the
     * table is rebuilt.
     */
    private boolean dirty = false;

    private FixerPanelModel model = EMPTY_MODEL;

    /**
     * Detach action for whichever model is currently attached; it starts as a no-op so the first
     * setModel has nothing to undo.
     */
    private Runnable removeListeners = () -> {
        //nop
    };

    /**
     * Method references are kept in final fields so the exact instance that was added can later be
     * passed to removeListener; a fresh this::method would be a different object and would not
     * match.
     */
    private final FragmentModelListener fragmentModelListener = this::fragmentModelChanged;
    private final StructureTableModelListener structureTableModelListener = this::structureTableModelChanged;
    private final ListSelectionListener structureTableSelectionListener = this::structureTableSelectionChanged;

    public FixerPanel() {
        super();

        initComponents();

        // This is a second selection listener beside the one getFixersTable adds for
        // updateButtons; this one drives claim switching and fragment highlighting.
        getFixersTable().getSelectionModel().addListSelectionListener(this::selectionChanged);
    }

    private void initComponents() {
        final CellConstraints cc = new CellConstraints();
        // Eight columns and seven rows: column 2 grows, so the buttons in columns 3, 5 and 7 sit
        // at the right, and row 2 grows to give the table the spare height.
        final FormLayout layout = new FormLayout(
            "4dlu, fill:min:grow, min, 2dlu, min, 2dlu, min, 4dlu",
            "4dlu, fill:pref:grow, 2dlu, pref, 2dlu, pref, 4dlu"
        );
        // Grouping columns 3 and 5 gives Fix All and Fix Selected the same width.
        layout.setColumnGroups(new int[][] {{3, 5} });
        setLayout(layout);
        this.add(getFixersTable(), cc.xyw(2, 2, 6));
        this.add(getErrorPanel(), cc.xyw(3, 4, 6));
        this.add(getFixAllButton(), cc.xy(3, 6));
        this.add(getFixButton(), cc.xy(5, 6));
        this.add(getInfoButton(), cc.xy(7, 6));

        getErrorPanel().setVisible(false);

        // This must run after the button getters above, because updateButtons reads the button
        // fields directly.
        updateButtons();
    }

    /**
     * Only a ModelCheckedEvent rebuilds the list; other fragment model events leave the table as
     * it is.
     */
    private void fragmentModelChanged(FragmentModelEvent e) {
        if (e instanceof ModelCheckedEvent) {
            update();
        }
    }

    private void structureTableModelChanged(StructureTableModelEvent e) {
        if (e instanceof StructureTableRowCheckedEvent) {
            update();
        }
    }

    /**
     * Rebuilds once the structure table's row selection settles, skipping the events sent while
     * the selection is still adjusting.
     */
    private void structureTableSelectionChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            update();
        }
    }

    private void selectionChanged(ListSelectionEvent event) {
        // Only the fragment-model variant reacts here, because only it has a fragment model to
        // switch claims and highlight in.
        if (!event.getValueIsAdjusting() && model instanceof MarkushFixerPanelModel) {
            final CheckerResultWrapper selectedResult = getSelectedResult();
            if (selectedResult != null) {
                final RgMolecule markush = ((MarkushFixerPanelModel) model).getCheckerRunner().getMolecule();
                final GuiFragmentModel fragModel = ((MarkushFixerPanelModel) model).getFragmentModel();

                // The claim switch, if any, happens before the selection is set below.
                ensureErroneousClaimIsSelected(fragModel, selectedResult);
                final Map<Integer, Set<Integer>> indexMap =
                        FragmentModelChecker.collectFragmentIndexMap(markush, Collections.singletonList(selectedResult), null);

                fragModel.getSelectionModel().setSelection(indexMap);
            }
        }
    }

    /**
     * Nothing happens when the current claim has no id. Otherwise, if the result lists claims and
     * the current one is not among them, the first listed claim is selected. For example, current
     * C2 with result claims [C1, C3] switches to C1, while [C2, C3] or an empty list leaves C2.
     */
    private static void ensureErroneousClaimIsSelected(GuiFragmentModel fragModel, CheckerResultWrapper selectedResult) {
        fragModel.getCurrentClaim().getClaimId().ifPresent(currentClaim -> {
            StructureCheckerResult result = selectedResult.getResult();
            if (result instanceof MarkushCheckerResult) {
                List<ClaimId> claimIds = ((MarkushCheckerResult) result).getClaimIds();
                if (!claimIds.isEmpty() && !claimIds.contains(currentClaim)) {
                    fragModel.selectClaim(claimIds.get(0));
                }
            }
        });
    }

    public void setModel(GuiFragmentModel fragModel) {
        // Detaches the previous model's listeners first, so that only one model feeds the panel at
        // a time.
        removeListeners.run();

        model = new MarkushFixerPanelModel(fragModel);
        fragModel.addListener(fragmentModelListener);
        removeListeners = () -> fragModel.removeListener(fragmentModelListener);
        update();
    }

    /**
     * The structure table variant needs two subscriptions, model events and row selection, so its
     * detach action removes both.
     */
    public void setModel(StructureTableModel tableModel) {
        removeListeners.run();

        model = new StructureTableFixerPanelModel(tableModel);
        tableModel.addListener(structureTableModelListener);
        tableModel.addListSelectionListener(structureTableSelectionListener);
        removeListeners = () -> {
            tableModel.removeListener(structureTableModelListener);
            tableModel.removeListSelectionListener(structureTableSelectionListener);
        };
        update();
    }

    /**
     * Update this panel based on the current model.
     */
    private void update() {
        // A rebuild shows current results, so the dirty flag is cleared before the table is
        // refilled.
        this.setDirty(false);
        getFixersTable().clear();
        // With a null runner the table stays empty and the error banner is hidden.
        if (model.getCheckerRunner() != null) {
            final CheckerRunner runner = model.getCheckerRunner();
            // A runner without a result list still updates the banner but adds no rows.
            if (runner.getResultList() != null) {
                for (final StructureCheckerResult result : runner.getResultList()) {
                    // Each row holds one wrapper that pairs the runner with a result; getResult
                    // reads it back from column 0.
                    getFixersTable().getModel().addRow(new Object[] {new CheckerResultWrapper(runner, result)});
                }
            }
            getErrorPanel().setVisible(isErrorInConfiguration());
        } else {
            getErrorPanel().setVisible(false);
        }
        updateButtons();
        getFixersTable().repaint();
    }

    private boolean isErrorInConfiguration() {
        // Stops at the first InvalidChecker in the configuration; it is called only after update
        // has checked that the runner is non-null.
        for (StructureChecker checker : model.getCheckerRunner().getCheckerConfiguration()) {
            if (checker instanceof InvalidChecker) {
                return true;
            }
        }
        return false;
    }


    /**
     * Reset the model of the panel.
     */
    public void clear() {
        // This detaches the listeners, drops the model and empties the table.
        removeListeners.run();
        // Resetting to a no-op means a later setModel or clear does not remove the same listeners
        // a second time.
        removeListeners = () -> {
            //nop
        };
        model = EMPTY_MODEL;
        update();
    }

    /**
     * Return with the currently selected table result.
     * @return the selected result.
     */
    public CheckerResultWrapper getSelectedResult() {
        final int index = getFixersTable().getSelectedRow();
        return index != -1 ? getResult(index) : null;
    }

    /**
     * Return with the result at the given index.
     * @param index the index of the result
     * @return the result at the given index.
     */
    private CheckerResultWrapper getResult(int index) {
        final Object value = getFixersTable().getModel().getValueAt(index, 0);
        // Returns null for any cell that does not hold a wrapper, so canFix treats that row as
        // unfixable.
        return value instanceof CheckerResultWrapper ? (CheckerResultWrapper) value : null;
    }

    /**
     * Created on the first call and reused afterwards; its own selection listener keeps the
     * buttons in step with the row selection.
     */
    private CheckerTable getFixersTable() {
        if (fixersTable == null) {
            fixersTable = new CheckerTable(FIXER_COLUMN_TITLE, EMPTY_TABLE_MESSAGE);
            fixersTable.setTooltipExtraForEditorSupport(TOOLTIP_EXTRA_FOR_FIXERS);
            fixersTable.setTooltipExtraForNoEditorSupport(TOOLTIP_EXTRA_FOR_NO_FIXERS);
            fixersTable.setPreferredSize(new Dimension(200, 200));
            fixersTable.getSelectionModel().addListSelectionListener(e -> updateButtons());
        }
        return fixersTable;
    }

    private JPanel getErrorPanel() {
        if (errorPanel == null) {
            errorPanel = new JPanel();
            final BoxLayout layout = new BoxLayout(errorPanel, BoxLayout.LINE_AXIS);
            errorPanel.setLayout(layout);

            final JPanel contents = new JPanel(new BorderLayout());
            contents.add(new JLabel(ERROR_ICON), BorderLayout.WEST);
            final JLabel errorText = new JLabel();
            errorText.setAlignmentX(Component.CENTER_ALIGNMENT);
            errorText.setText("Configuration contains invalid checkers!");
            contents.add(errorText, BorderLayout.CENTER);

            errorPanel.add(Box.createHorizontalGlue());
            errorPanel.add(contents);
            errorPanel.add(Box.createHorizontalGlue());
        }
        return errorPanel;
    }

    private JButton getFixButton() {
        if (fixButton == null) {
            // The action reads the selected result directly, and updateButtons enables this button
            // only when a selected row has at least one fixer.
            fixButton = createButton("Fix Selected", TOOLTIP_FIX_SELECTED, e -> model.fix(getSelectedResult().getResult()));
        }
        return fixButton;
    }

    private JButton getFixAllButton() {
        if (fixAllButton == null) {
            fixAllButton = createButton("Fix All", TOOLTIP_FIX_ALL, e -> {
                model.fixAll();
            });
        }
        return fixAllButton;
    }

    private JButton getInfoButton() {
        if (infoButton == null) {
            // Icon-only button; the buttons sit in min-sized columns, so this minimum width of 26
            // keeps it from collapsing.
            infoButton = createButton("", TOOLTIP_INFO, e -> showHelpText());
            infoButton.setIcon(Icons.getIcon("common/info16.png"));
            infoButton.setMinimumSize(new Dimension(26, 0));
        }
        return infoButton;
    }

    private static JButton createButton(String text, String toolTip, ActionListener listener) {
        final JButton button = new JButton(text);
        button.setToolTipText(toolTip);
        button.addActionListener(listener);
        // Only the height of 23 is fixed here; the width is set by the min column specs and the
        // column grouping.
        button.setPreferredSize(new Dimension(0, 23));
        return button;
    }

    private boolean canFixSelected() {
        final int index = getFixersTable().getSelectedRow();
        return index > -1 && canFix(index);
    }

    private boolean canFixAny() {
        // True as soon as any row from 0 to rowCount - 1 has at least one fixer; an empty table
        // gives false.
        return IntStream.range(0, getFixersTable().getModel().getRowCount()).anyMatch(this::canFix);
    }

    private boolean canFix(int index) {
        final CheckerResultWrapper result = getResult(index);
        return result != null && !getFixers(result).isEmpty();
    }

    private void updateButtons() {
        // Both fix buttons require a clean panel; the info button depends only on a row being
        // selected.
        fixButton.setEnabled(!dirty && canFixSelected());
        fixAllButton.setEnabled(!dirty && canFixAny());
        infoButton.setEnabled(getFixersTable().getSelectedRow() != -1);
    }

    private void showHelpText() {
        // A click with no selected row does nothing; the dialog shows the checker's help and one
        // entry per available fixer.
        final CheckerResultWrapper result = getSelectedResult();
        if (result != null) {
            DialogHandler.showInfoMessageDialog(this,
                    new StructureCheckerInfoPanel(result, getFixers(result)),
                    "Structure Checker Information");
        }
    }

    /**
     * Return with the fixers of the given result.
     * @param result the result
     * @return the list of available fixers for the given result.
     */
    private List<StructureFixer> getFixers(CheckerResultWrapper result) {
        // Without a runner there are no fixers, so every row counts as unfixable and both fix
        // buttons stay disabled.
        return model.getCheckerRunner() != null ?
                model.getCheckerRunner().getFixers(result.getResult()) :
                Collections.emptyList();
    }

    /**
     * Set the dirty state of this panel; fixing is disabled while dirty.
     * @param dirty {@code true} to mark as dirty; {@code false} to clean up
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        // The buttons are refreshed right away, so marking the panel dirty immediately disables
        // fixing.
        updateButtons();
    }
}

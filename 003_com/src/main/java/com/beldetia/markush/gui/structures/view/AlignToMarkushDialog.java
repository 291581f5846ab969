/*
 * Modal dialog that aligns the table model's structures to its Markush scaffold, either every row
 * or only the selected rows. Pressing the OK button calls startAlignToMarkush, which hands a list
 * from MoleculeUtils.cloneMolecules and the chosen row indices to a SwingWorker. Its background
 * thread runs alignMolecules, which aligns the listed entries in parallel and posts a progress
 * callback to the event thread after each one. When the worker finishes, its list replaces the
 * model's molecules unless cancel was pressed, and the dialog is disposed either way. The volatile
 * cancelled flag is shared between the event thread and the alignment threads.
 */
package com.beldetia.markush.gui.structures.view;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.gui.common.view.AbstractDialog;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.util.CompoundToMarkushAligner;
import com.beldetia.markush.util.MoleculeUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Dialog for aligning exemplified structure to Markush scaffold
 */
public class AlignToMarkushDialog extends AbstractDialog {
  private final static Logger logger = Logger.getLogger(AlignToMarkushDialog.class.getName());

  private final StructureTableModel tableModel;
  private JRadioButton allMoleculesRadioButton;
  private JRadioButton selectedMoleculesRadioButton;
  private JPanel progressPanel;
  private JProgressBar progressBar;
  /**
   * Written by onCancel on the event thread and read by the parallel alignment threads; volatile
   * makes the change visible to them, so remaining indices are skipped, and done() also reads it
   * to discard the result.
   */
  private volatile boolean cancelled;


  AlignToMarkushDialog(Component dialogParent,
                       StructureTableModel tableModel) {
    super("Align to Markush Scaffold", "Align", "Cancel", true);
    this.tableModel = tableModel;
    initControls();
    pack();
    setLocationRelativeTo(dialogParent);
  }

  private void initControls() {
    initTargetMoleculesPanel();
    initProgressPanel();
  }

  private void initTargetMoleculesPanel() {
    allMoleculesRadioButton = new JRadioButton("All structures", true);
    selectedMoleculesRadioButton = new JRadioButton("Selected structures");

    ButtonGroup targetMoleculesButtonGroup = new ButtonGroup();
    targetMoleculesButtonGroup.add(allMoleculesRadioButton);
    targetMoleculesButtonGroup.add(selectedMoleculesRadioButton);

    JPanel targetMoleculesPanel = new JPanel(new GridLayout(0, 1));
    targetMoleculesPanel.setPreferredSize(new Dimension(320, 48));
    targetMoleculesPanel.add(allMoleculesRadioButton);
    targetMoleculesPanel.add(selectedMoleculesRadioButton);

    contentPane.add(targetMoleculesPanel, BorderLayout.NORTH);
  }

  private void initProgressPanel() {
    // A maximum of 1 is only a starting value; updateProgressBar sets the real count before any
    // alignment runs.
    progressBar = new JProgressBar(0, 1);
    progressBar.setIndeterminate(false);
    progressBar.setStringPainted(true);
    progressBar.setPreferredSize(new Dimension(320, 20));

    progressPanel = new JPanel(new GridLayout(0, 1));
    progressPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
    progressPanel.setPreferredSize(new Dimension(320, 36));
    progressPanel.setVisible(false);
    progressPanel.add(progressBar, BorderLayout.CENTER);

    contentPane.add(progressPanel, BorderLayout.CENTER);
  }

  /**
   * Runs on the event thread, first with done 0 and then once per aligned molecule; for example, 3
   * of 10 aligned shows "3 / 10". The maximum is only changed when it differs from total.
   */
  private void updateProgressBar(int done, int total) {
    if (progressBar.getMaximum() != total) {
      progressBar.setMaximum(total);
    }
    progressBar.setValue(done);
    progressBar.setString(done + " / " + total);
  }

  private void startAlignToMarkush() {
    List<Integer> indices = getIndicesToAlign();
    // An empty selection leaves nothing to align, so the dialog closes as if cancelled and no
    // worker is started.
    if (indices.size() == 0) {
      onCancel();
      return;
    }

    // Cleared before the run so that only a cancel during this run discards its result.
    cancelled = false;

    progressPanel.setVisible(true);
    // OK is disabled so a second worker cannot be started while this one runs; pack() then makes
    // room for the progress panel that was just shown.
    buttonOK.setEnabled(false);
    pack();

    int moleculesToAlignCount = indices.size();

    // A mutable counter that the callback lambda can capture and increment.
    AtomicInteger moleculesAlignedCount = new AtomicInteger(0);
    updateProgressBar(0, moleculesToAlignCount);

    RgMolecule markush = tableModel.getFragmentModel().getMarkush();
    // The worker aligns this list rather than the model's own list; the model only receives it in
    // done(), so a cancelled or failed run does not hand it back.
    List<Molecule> compounds = MoleculeUtils.cloneMolecules(
        tableModel.getMolecules());
    @SuppressWarnings("CodeBlock2Expr") SwingWorker<List<Molecule>, Void>
        worker =
        new SwingWorker<List<Molecule>, Void>() {
          @Override
          public List<Molecule> doInBackground() {
            // The callback reaches alignMolecules as callbackOnEdt and is posted with invokeLater,
            // so updateProgressBar only touches the bar on the event thread.
            return alignMolecules(markush, compounds, indices, () -> {
                  int done = moleculesAlignedCount.incrementAndGet();
                  updateProgressBar(done, moleculesToAlignCount);
                } );
                }

              @Override
              public void done() {
                // get() returns the list from doInBackground or throws if it failed; on failure
                // the error is logged and shown, and the dialog closes without calling
                // setMolecules.
                try {
                  if (!cancelled) {
                    tableModel.setMolecules(get());
                  }
                  dispose();
                } catch (Exception e) {
                  logger.log(Level.WARNING,
                      "Error during alignment of exemplified structures to Markush.",
                      e);
                  JOptionPane.showMessageDialog(null,
                      "Error during alignment of exemplified structures to Markush.",
                      "Align to Markush Scaffold", JOptionPane.ERROR_MESSAGE);
                  dispose();
                }
              }
            };
    worker.execute();
  }

  // Notifies each step of alignment to update the progress bar
  public List<Molecule> alignMolecules(RgMolecule markush,
                                       List<Molecule> compounds,
                                       List<Integer> indices,
                                       Runnable callbackOnEdt) {
    // The indices are processed in arbitrary order on the parallel stream, so the callbacks arrive
    // out of order, but the shared counter still counts each one. cancelled is checked before each
    // alignment starts, so an alignment already running completes. align's return value is not
    // used, and the same list object that was passed in is returned.
    indices.parallelStream().forEach(index -> {
      if (!cancelled) {
        CompoundToMarkushAligner.align(
            markush,
            compounds.get(index));
        SwingUtilities.invokeLater(callbackOnEdt);
      }
    });
    return compounds;
  }

  private List<Integer> getIndicesToAlign() {
    // "All" yields every row index from 0 to rowCount-1; for example, 4 rows gives [0, 1, 2, 3].
    // The exception is thrown only if neither radio button is selected.
    if (allMoleculesRadioButton.isSelected()) {
      return IntStream.range(0, tableModel.getRowCount()).boxed()
          .collect(Collectors.toList());
    } else if (selectedMoleculesRadioButton.isSelected()) {
      return tableModel.getSelectedIndices();
    } else {
      throw new IllegalStateException(
          "Unrecognized UI state, no option is selected");
    }
  }

  @Override
  protected void onOK() {
    startAlignToMarkush();
  }

  @Override
  protected void onCancel() {
    // Setting the flag before dispose also makes a running worker skip its remaining molecules and
    // makes done() drop the result.
    cancelled = true;
    dispose();
  }
}

/*
 * Lets the user choose all rows or only the selected rows of the structure table, and aligns those
 * structures to the table's Markush scaffold. On OK, startAlignToMarkush collects the row indices,
 * shows the progress bar and takes the list from cloneMolecules on the EDT. It then launches a
 * SwingWorker whose background step aligns the chosen indices in a parallel stream and posts one
 * progress callback per molecule back to the EDT. When the worker finishes, done() hands the list
 * to the model unless cancelled was set, then disposes the dialog. The volatile cancelled flag is
 * read by the worker threads and written on the EDT.
 */
package com.beldetia.markush.structurelist.view;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.util.CompoundToMarkushAligner;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.markush.view.AbstractDialog;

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
 * A dialog for aligning exemplified structures to the Markush structure.
 */
public class AlignToMarkushDialog extends AbstractDialog {

    private static final Logger logger = Logger.getLogger(AlignToMarkushDialog.class.getName());

    /** The table model which is source of Markush scaffold and exemplified structures. */
    private final StructureTableModel tableModel;

    /**
     * Grouped in a ButtonGroup so only one can be selected; getIndicesToAlign reads them to choose
     * the rows.
     */
    private JRadioButton allMoleculesRadioButton;
    private JRadioButton selectedMoleculesRadioButton;

    /** Progress panel is only visible during computation. */
    private JPanel progressPanel;
    private JProgressBar progressBar;

    /**
     * If user has clicked Cancel during computation.
     */
    private volatile boolean cancelled;


    /**
     * Creates the dialog and fills it with its controls.
     */
    AlignToMarkushDialog(Component dialogParent, StructureTableModel tableModel) {
        super("Align to Markush Scaffold", "Align", "Cancel", true);
        this.tableModel = tableModel;
        // Controls are added before pack so the dialog is sized to fit them.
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
        // Zero rows and one column stacks the components vertically, one per row.
        JPanel targetMoleculesPanel = new JPanel(new GridLayout(0, 1));
        targetMoleculesPanel.setPreferredSize(new Dimension(320, 48));
        targetMoleculesPanel.add(allMoleculesRadioButton);
        targetMoleculesPanel.add(selectedMoleculesRadioButton);
        contentPane.add(targetMoleculesPanel, BorderLayout.NORTH);
    }

    private void initProgressPanel() {
        // The maximum of 1 is replaced by the molecule count in updateProgressBar before the panel
        // is shown.
        progressBar = new JProgressBar(0, 1);
        progressBar.setIndeterminate(false);
        progressBar.setStringPainted(true);
        progressBar.setPreferredSize(new Dimension(320, 20));
        progressPanel = new JPanel(new GridLayout(0, 1));
        progressPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
        progressPanel.setPreferredSize(new Dimension(320, 36));
        // Hidden until startAlignToMarkush shows it and re-packs the dialog.
        progressPanel.setVisible(false);
        progressPanel.add(progressBar, BorderLayout.CENTER);
        contentPane.add(progressPanel, BorderLayout.CENTER);
    }

    /**
     * Runs on the EDT, both directly and through invokeLater callbacks. For example, done 3 and
     * total 10 gives the value 3 and the text "3 / 10". The maximum is only reset when total
     * changes.
     */
    private void updateProgressBar(int done, int total) {
        if (progressBar.getMaximum() != total) {
            progressBar.setMaximum(total);
        }
        progressBar.setValue(done);
        progressBar.setString(done + " / " + total);
    }

    /**
     * Executes the align molecule procedure in background thread (using {@link SwingWorker}).
     */
    private void startAlignToMarkush() {
        List<Integer> indices = getIndicesToAlign();
        // With nothing to align, for example no rows selected, the dialog closes as if cancelled
        // and no worker starts.
        if (indices.size() == 0) {
            onCancel();
            return;
        }

        // Cleared before starting, since both alignMolecules and done() act only while it stays
        // false.
        cancelled = false;
        progressPanel.setVisible(true);
        // Disabling Align stops a second click from starting another worker while this one runs.
        buttonOK.setEnabled(false);
        pack();

        int moleculesToAlignCount = indices.size();
        // Each aligned molecule posts one callback that increments this, so the bar climbs from 1
        // up to moleculesToAlignCount.
        AtomicInteger moleculesAlignedCount = new AtomicInteger(0);
        updateProgressBar(0, moleculesToAlignCount);

        RgMolecule markush = tableModel.getFragmentModel().getMarkush();
        // Alignment runs on this list, and done() passes the same list to setMolecules only when
        // the run was not cancelled.
        List<Molecule> compounds = MoleculeUtils.cloneMolecules(tableModel.getMolecules());

        SwingWorker<List<Molecule>, Void> worker = new SwingWorker<List<Molecule>, Void>() {
            @Override
            public List<Molecule> doInBackground() {
                // Runs off the EDT. Progress is therefore posted with invokeLater, so Swing
                // components are touched only on the EDT.
                return alignMolecules(markush, compounds, indices, () -> {
                    int done = moleculesAlignedCount.incrementAndGet();
                    updateProgressBar(done, moleculesToAlignCount);
                });
            }
            @Override
            public void done() {
                // done() runs on the EDT. get() rethrows a failure of the background step as
                // ExecutionException, which is logged and shown here, and the dialog is disposed
                // either way.
                try {
                    if (!cancelled) {
                        tableModel.setMolecules(get());
                    }
                    dispose();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Error during alignment of exemplified structures to Markush.", e);
                    JOptionPane.showMessageDialog(AlignToMarkushDialog.this,
                            "Error during alignment of exemplified structures to Markush.",
                            "Align to Markush Scaffold", JOptionPane.ERROR_MESSAGE);
                    dispose();
                }
            }
        };
        worker.execute();
    }

    /**
     * Aligns compounds.get(index) for each index in parallel, in no fixed order, and returns the
     * list it was given. cancelled is checked per index, so Cancel skips only indices not yet
     * started; alignments already running still finish. Each index must lie within compounds, or
     * get throws.
     */
    public List<Molecule> alignMolecules(RgMolecule markush, List<Molecule> compounds, List<Integer> indices, Runnable callbackOnEdt) {
        indices.parallelStream().forEach(index -> {
            if (!cancelled) {
                CompoundToMarkushAligner.align(markush, compounds.get(index));
                // Update the progress bar on the EDT
                SwingUtilities.invokeLater(callbackOnEdt);
            }
        });
        return compounds;
    }

    /**
     * The "All" option gives 0..rowCount-1; for example, 4 rows give [0, 1, 2, 3]. The "Selected"
     * option gives the model's selected indices. The exception is reached only if neither button
     * is selected.
     */
    private List<Integer> getIndicesToAlign() {
        if (allMoleculesRadioButton.isSelected()) {
            return IntStream.range(0, tableModel.getRowCount()).boxed().collect(Collectors.toList());
        } else if (selectedMoleculesRadioButton.isSelected()) {
            return tableModel.getSelectedIndices();
        }
        throw new IllegalStateException("Unrecognized UI state, no option is selected");
    }

    @Override
    protected void onOK() {
        startAlignToMarkush();
    }

    @Override
    protected void onCancel() {
        // Set before disposing, so a running worker skips its remaining molecules and done()
        // leaves the model unchanged.
        cancelled = true;
        dispose();
    }

}

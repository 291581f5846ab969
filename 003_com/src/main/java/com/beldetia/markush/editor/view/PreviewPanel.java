/*
 * Shows up to four enumerated structures for the current Markush selection, computed on a
 * SwingWorker. Every change or selection event calls startEnumeration, which replaces the worker
 * field. A run's results reach updatePanel only if it is still the one held in that field when its
 * invokeLater task runs, so the output of superseded runs is discarded. With no explicitly
 * selected R-group the whole Markush is enumerated; otherwise a molecule truncated to the
 * selection by SelectionEnumerator is enumerated. Double-clicking a shown structure opens it in a
 * viewer dialog.
 */
package com.beldetia.markush.editor.view;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.editor.model.FragmentSelectionModel;
import com.beldetia.markush.editor.model.GuiFragmentModel;
import com.beldetia.markush.editor.model.events.FragmentModelChangeEvent;
import com.beldetia.markush.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.editor.model.events.FragmentModelSelectionEvent;
import com.beldetia.markush.enumeration.SelectionEnumerator;
import com.beldetia.markush.gui.util.ExtendedMouseAdapter;
import com.beldetia.markush.view.MoleculeDisplayComponent;
import com.beldetia.markush.view.StructureEditorDialog;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class PreviewPanel extends JComponent {
    static private final Logger logger = Logger.getLogger(PreviewPanel.class.getName());

    private static final String EMPTY_ENUMERATION = "This selection cannot be enumerated.";
    /**
     * Caps how many structures each enumeration requests, and so how many views appear.
     */
    private static final int DISPLAY_LIMIT = 4;
    private static final int RANDOM_ENUMERATION_LIMIT = 20;

    /**
     * Holds the current run; it is set to null for an empty scaffold, so the results of any run
     * still in progress are then dropped.
     */
    private BackgroundWorker worker = null;

    private final List<Molecule> moleculeList = new ArrayList<>();

    private final GuiFragmentModel fragModel;
    private final FragmentSelectionModel selectionModel;

    /**
     * The constructor snapshots the markush, the selection map and the mode on the thread that
     * creates the worker; doInBackground reads only these fields, never the selection model.
     */
    private class BackgroundWorker extends SwingWorker<Void, Void> {
        private final RgMolecule markush;
        private final Map<Integer, int[]> selectionMap;
        private final boolean fullEnumeration;

        BackgroundWorker() {
            markush = fragModel.getMarkush();
            selectionMap = getSelectionMap();
            fullEnumeration = fullEnumerationRequired();
        }

        @Override
        protected Void doInBackground() {
            List<Molecule> enumerants = new ArrayList<>();
            if (fullEnumeration) {
                enumerants.addAll(enumerateRand(markush));
            } else {
                RgMolecule truncatedMarkush = SelectionEnumerator.createSelectionTruncatedMolecule(markush, selectionMap);
                enumerants.addAll(enumerateSeq(truncatedMarkush));
            }

            // Posts the result to the event thread, where Swing components are changed. The
            // staleness check is made at that moment, so a newer run started in the meantime wins.
            SwingUtilities.invokeLater(() -> {
                if (!isCancelledWorker()) {
                    updatePanel(false, enumerants);
                }
            });
            return null;
        }

        private Map<Integer, int[]> getSelectionMap() {
            Stream<Integer> rgroupIds = selectionModel.getSelectedRgroupIds().stream();
            // Maps each selected R-group id to the int[] that getSelectedFragments returns for it.
            return rgroupIds.collect(Collectors.toMap(Function.identity(), selectionModel::getSelectedFragments));
        }

        private boolean fullEnumerationRequired() {
            // The explicit set, not getSelectedRgroupIds, decides between whole and truncated
            // enumeration.
            return selectionModel.getExplicitlySelectedRgroupIds().isEmpty();
        }

        private List<Molecule> enumerateSeq(RgMolecule molecule) {
            try {
                // Any exception is logged at FINE and becomes an empty list, which updatePanel
                // shows as EMPTY_ENUMERATION.
                return SelectionEnumerator.executeEnumeration(molecule, DISPLAY_LIMIT, false);
            } catch (Exception e) {
                logger.log(Level.FINE, e.getMessage(), e);
                return Collections.emptyList();
            }
        }

        private List<Molecule> enumerateRand(RgMolecule molecule) {
            try {
                BigInteger enumCount = SelectionEnumerator.calculateEnumerationCount(molecule);
                // Example: a count of 19 goes to enumerateSeq, while 20 or more calls
                // executeEnumeration with the flag set to true; both request DISPLAY_LIMIT
                // structures.
                if (enumCount.compareTo(BigInteger.valueOf(RANDOM_ENUMERATION_LIMIT)) < 0) {
                    return enumerateSeq(molecule);
                } else {
                    return SelectionEnumerator.executeEnumeration(molecule, DISPLAY_LIMIT, true);
                }
            } catch (Exception e) {
                logger.log(Level.FINE, e.getMessage(), e);
                return Collections.emptyList();
            }
        }

        private boolean isCancelledWorker() {
            // Compares references with the outer field, so any later startEnumeration, including
            // one that sets worker to null, makes this run stale.
            return worker != this;
        }
    }

    public PreviewPanel(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
        this.selectionModel = fragModel.getSelectionModel();

        setLayout(new GridBagLayout());

        fragModel.addListener(this::onModelChange);

        startEnumeration();
    }

    private void onModelChange(FragmentModelEvent e) {
        if (e instanceof FragmentModelChangeEvent || e instanceof FragmentModelSelectionEvent) {
            startEnumeration();
        }
    }

    private void startEnumeration() {
        // No worker is started for an empty scaffold; the message is shown at once.
        if (fragModel.getScaffold().isEmpty()) {
            worker = null;
            updatePanel(true, Collections.emptyList());
            return;
        }

        worker = new BackgroundWorker();
        worker.execute();
    }

    /**
     * Replaces all children with either one message label or one view per enumerant; emptyMarkush
     * only chooses which message appears when the list is empty.
     */
    private void updatePanel(boolean emptyMarkush, List<Molecule> enumerants) {
        removeAll();
        moleculeList.clear();
        moleculeList.addAll(enumerants);
        if (moleculeList.isEmpty()) {
            JLabel label = new JLabel("", SwingConstants.CENTER);
            if (emptyMarkush) {
                label.setText(ScaffoldViewPanel.EMPTY_MARKUSH);
                // Only the empty-Markush message is gray; EMPTY_ENUMERATION keeps the label's
                // default colour.
                label.setForeground(Color.LIGHT_GRAY);
            } else {
                label.setText(EMPTY_ENUMERATION);
            }
            label.setOpaque(true);
            label.setBackground(Color.WHITE);
            add(label, getGridBagConstraints());
        }
        for (int i = 0; i < moleculeList.size(); i++) {
            Molecule enumeration = moleculeList.get(i);
            MoleculeDisplayComponent moleculePanel = new MoleculeDisplayComponent(enumeration);
            // Every view except the last gets a 1 px gray right border, which separates
            // neighbouring views.
            if (i != moleculeList.size() - 1) {
                moleculePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY));
            }
            // One shared stateless listener serves all views and reads the molecule from the event
            // source.
            moleculePanel.addMouseListener(MouseAdapterImpl.INSTANCE);
            add(moleculePanel, getGridBagConstraints());
        }
        revalidate();
    }

    private GridBagConstraints getGridBagConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.weighty = 1;
        return constraints;
    }

    private static class MouseAdapterImpl extends ExtendedMouseAdapter {
        private static final MouseAdapter INSTANCE = new MouseAdapterImpl();

        @Override
        public void mouseDoubleLeftClicked(MouseEvent e) {
            if (e.getSource() instanceof MoleculeDisplayComponent) {
                Molecule mol = ((MoleculeDisplayComponent) e.getSource()).getMolecule();
                StructureEditorDialog.viewStructure("View Enumerated Structure", mol);
            }
        }
    }
}

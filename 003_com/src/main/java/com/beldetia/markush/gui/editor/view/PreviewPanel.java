/*
 * Shows up to four enumerated structures for the current R-group selection, recomputed on a
 * SwingWorker after each model change or selection event. startEnumeration stores a new
 * BackgroundWorker in the worker field; its constructor copies the markush, the selection map and
 * the enumeration mode on the calling thread, doInBackground enumerates, and the result is posted
 * back to the event thread. A result reaches the panel only if its worker is still the one in the
 * field, so a newer start or an empty scaffold discards older runs. With no explicitly selected
 * R-group the whole markush is enumerated, otherwise a copy truncated to the selection, and
 * double-clicking a shown structure opens it in a viewer dialog.
 */
package com.beldetia.markush.gui.editor.view;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.enumeration.SelectionEnumerator;
import com.beldetia.markush.gui.common.view.ExtendedMouseAdapter;
import com.beldetia.markush.gui.common.view.MoleculeDisplayComponent;
import com.beldetia.markush.gui.common.view.StructureEditorDialog;
import com.beldetia.markush.gui.editor.model.FragmentSelectionModel;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.events.FragmentModelChangeEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelSelectionEvent;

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

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Shows a few enumerated structures of the current R-group selection, re-enumerated in the
 * background whenever the model or the selection changes.
 */
public class PreviewPanel extends JComponent {
    
    private static final Logger logger = Logger.getLogger(PreviewPanel.class.getName());
    private static final String EMPTY_ENUMERATION = "This selection cannot be enumerated.";
    /**
     * Number of structures requested from every enumeration, and so the most the panel can show.
     */
    private static final int DISPLAY_LIMIT = 4;
    /**
     * Full enumerations with fewer enumerants than this are listed in order instead of sampled.
     */
    private static final int RANDOM_ENUMERATION_LIMIT = 20;
    
    private final GuiFragmentModel fragModel;
    private final FragmentSelectionModel selectionModel;
    /**
     * The most recently started worker, or null after the scaffold became empty; results from any
     * other worker are dropped.
     */
    private BackgroundWorker worker = null;
    
    /**
     * Structures currently displayed, replaced wholesale on each update.
     */
    private final List<Molecule> moleculeList = new ArrayList<Molecule>();
    
    
    private class BackgroundWorker extends SwingWorker<Void, Void> {
        
        private final RgMolecule markush;
        private final Map<Integer, int[]> selectionMap;
        private final boolean fullEnumeration;
        
        /**
         * Runs on the thread calling startEnumeration, so the model is read here rather than on
         * the background thread.
         */
        BackgroundWorker() {
            markush = fragModel.getMarkush();
            selectionMap = getSelectionMap();
            fullEnumeration = fullEnumerationRequired();
        }
        
        @Override
        protected Void doInBackground() {
            final List<Molecule> enumerants = new ArrayList<Molecule>();
            
            if (fullEnumeration) {
                enumerants.addAll(enumerateRand(markush));
            } else {
                final RgMolecule truncatedMarkush =
                        SelectionEnumerator.createSelectionTruncatedMolecule(markush, selectionMap);
                enumerants.addAll(enumerateSeq(truncatedMarkush));
            }
            
            // The staleness check runs on the event thread, where the worker field is reassigned,
            // so it compares against the latest worker.
            SwingUtilities.invokeLater(() -> {
                if (!isCancelledWorker()) {
                    updatePanel(false, enumerants);
                }
            });
            
            return null;
        }
        
        private Map<Integer, int[]> getSelectionMap() {
            // Maps each selected R-group id to the indices of its selected fragments.
            return selectionModel.getSelectedRgroupIds().stream().collect(Collectors.toMap(
                    Function.identity(), selectionModel::getSelectedFragments));
        }
        
        private boolean fullEnumerationRequired() {
            return selectionModel.getExplicitlySelectedRgroupIds().isEmpty();
        }
        
        /**
         * Failures are logged at FINE level and yield an empty list, which the panel shows as not
         * enumerable.
         */
        private List<Molecule> enumerateSeq(final RgMolecule molecule) {
            try {
                return SelectionEnumerator.executeEnumeration(molecule, DISPLAY_LIMIT, false);
            } catch (Exception e) {
                logger.log(Level.FINE, e.getMessage(), e);
                return Collections.emptyList();
            }
        }
        
        /**
         * Example: 12 enumerants give the first four in order; 20 or more give four random ones.
         */
        private List<Molecule> enumerateRand(final RgMolecule molecule) {
            try {
                final BigInteger enumCount = SelectionEnumerator.calculateEnumerationCount(molecule);
                if (enumCount.compareTo(BigInteger.valueOf(RANDOM_ENUMERATION_LIMIT)) < 0) {
                    return enumerateSeq(molecule);
                }
                
                return SelectionEnumerator.executeEnumeration(molecule, DISPLAY_LIMIT, true);
            } catch (Exception e) {
                logger.log(Level.FINE, e.getMessage(), e);
                return Collections.emptyList();
            }
        }
        
        private boolean isCancelledWorker() {
            return worker != this;
        }
        
    }

    
    public PreviewPanel(final GuiFragmentModel fragModel) {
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
        if (fragModel.getScaffold().isEmpty()) {
            // a still running enumeration must not overwrite the empty view
            worker = null;
            updatePanel(true, Collections.emptyList());
            return;
        }
        
        worker = new BackgroundWorker();
        worker.execute();
    }

    /**
     * Runs on the event thread; emptyMarkush only chooses the message text and its grey color.
     */
    private void updatePanel(boolean emptyMarkush, List<Molecule> enumerants) {
        removeAll();
        moleculeList.clear();
        moleculeList.addAll(enumerants);
        
        if (moleculeList.isEmpty()) {
            JLabel label = new JLabel("", SwingConstants.CENTER);
            if (emptyMarkush) {
                label.setText("Markush structure is empty.");
                label.setForeground(Color.LIGHT_GRAY);
            } else {
                label.setText(EMPTY_ENUMERATION);
            }
            label.setOpaque(true);
            label.setBackground(Color.WHITE);
            add(label, getGridBagConstraints());
        }
        
        // Every structure except the last gets a 1-pixel grey line on its right as a separator.
        for (int i = 0; i < moleculeList.size(); i++) {
            Molecule enumeration = moleculeList.get(i);
            MoleculeDisplayComponent moleculePanel = new MoleculeDisplayComponent(enumeration);
            if (i != moleculeList.size() - 1) {
                moleculePanel.setBorder(BorderFactory.createMatteBorder(0,0,0,1, Color.GRAY));
            }
            // One stateless listener instance is shared by all structure panels.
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


    
    /**
     * Opens the clicked structure read-only in a dialog on a left double-click.
     */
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

/*
 * Shows a dialog that swaps R-group fragments for more general or more specific ones. A static
 * entry point builds a StructureEditor and clones the chosen fragments, then calls
 * openReplaceFragmentsDialog on the single instance. That call shows the old fragments, arranges
 * the right-hand lists for the mode and starts a SwingWorker that loads, cleans and sorts
 * suggestions off the event thread. Chosen suggestions are fused into the sketch. Hiding the
 * dialog clears both lists and the sketch and cancels any pending load.
 */
package com.beldetia.markush.gui.common.view;

import beldetia.calculations.clean.Cleaner;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.markush.gui.common.model.StructureEditor;
import com.beldetia.markush.gui.editor.model.FragmentModelEditor;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.UserActionException;
import com.beldetia.markush.model.ReplaceFragmentsSuggestionsProvider;
import com.beldetia.markush.util.MoleculeUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

/**
 * Dialog for replacing fragments with more general or more specific ones.
 *
 */
public final class ReplaceFragmentsDialog extends AbstractStructureEditorDialog {

    private static final int LISTS_WIDTH = 400;
    private static final int LIST_NODE_SIZE = 100;
    private static final int MAIN_GRID_INSETS = 0;

    private final JPanel mainPanel;
    private final MoleculeList oldMoleculesList;
    private final MoleculeList suggestionsList;
    private final Box buttonBox;
    /**
     * The load in progress, or null; only setSuggestionsLoader and done() change it, and done()
     * ignores results from any worker that is no longer this one.
     */
    private SuggestionsLoader suggestionsLoader = null;

    private static ReplaceFragmentsDialog instance;

    private ReplaceFragmentsDialog(final Window owner) {
        super(owner);

        setPreferredSize(new Dimension(1200, 600));

        oldMoleculesList = new MoleculeList();
        suggestionsList = new MoleculeList();

        JButton addSuggestionButton = new JButton("Add Selected");
        addSuggestionButton.setEnabled(false);
        addSuggestionButton.addActionListener(e -> addSuggestionsToMSketch());

        buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(addSuggestionButton);
        buttonBox.add(Box.createHorizontalStrut(5));

        // The sketch is taken out of the dialog's own layout so it can sit in column 0 of the
        // grid, spanning three rows beside the lists.
        remove(mSketch);

        mSketch.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        mainPanel = new JPanel(new GridBagLayout());
        mainPanel.add(mSketch, createConstraints(0, 3, true));

        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        add(mainPanel, BorderLayout.CENTER);

        pack();

        // Any selection in the old-fragments list is cleared at once, so that list only displays.
        oldMoleculesList.listView.addListSelectionListener(e -> oldMoleculesList.listView.setSelectedIndices(new int[0]));

        suggestionsList.listView.addListSelectionListener(e -> addSuggestionButton.setEnabled(suggestionsList.listView.getSelectedIndex() != -1));

        suggestionsList.listView.addMouseListener(new ExtendedMouseAdapter() {
            @Override
            public void mouseDoubleLeftClicked(MouseEvent e) {
                final JList<Molecule> list = suggestionsList.listView;
                int index = list.locationToIndex(e.getPoint());
                // locationToIndex returns the nearest cell even for a click on empty space, so the
                // cell bounds check keeps such clicks from adding anything.
                if (index != -1 && list.getCellBounds(index, index).contains(e.getPoint())) {
                    addSuggestionsToMSketch();
                }
            }
        });

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                // Resetting on hide means the next opening starts empty; passing null cancels a
                // load that is still running.
                suggestionsList.setListData(Collections.emptyList());
                oldMoleculesList.setListData(Collections.emptyList());
                mSketch.setMol(new Molecule());
                setSuggestionsLoader(null);
            }
        });
    }


    private void addSuggestionsToMSketch() {
        List<Molecule> selection = suggestionsList.listView.getSelectedValuesList();
        if (selection.isEmpty()) {
            return;
        }

        // The current sketch molecule comes first, then the selection; with two suggestions
        // selected, three molecules are fused into the one the sketch shows.
        List<Molecule> newFragments = Stream.concat(Stream.of(mSketch.getMol()), selection.stream())
                                            .collect(Collectors.toList());
        mSketch.setMol(MoleculeUtils.fuseFragments(newFragments));
    }

    /**
     * Creates the singleton instance.
     * @param owner the {@link Window} to be the owner of the created dialog
     */
    public static void createInstance(final Window owner) {
        // Only the first call builds the dialog, so a later owner is ignored.
        if (instance == null) {
            instance = new ReplaceFragmentsDialog(owner);
        }
    }

    /**
     * Returns the created instance.
     */
    static ReplaceFragmentsDialog getInstance() {
        // If nothing has been created yet, this builds the dialog with no owner.
        createInstance(null);
        return instance;
    }


    private void setSuggestionsLoader(SuggestionsLoader loader) {
        // cancel(true) may interrupt the background thread; done() still runs but applies nothing
        // once cancelled.
        if (suggestionsLoader != null) {
            // cancel previous suggestions loader
            suggestionsLoader.cancel(true);
        }
        suggestionsLoader = loader;
    }

    /**
     * Replace the specified fragments with a more general fragment.
     *
     * @param fragModel {@link GuiFragmentModel} containing the fragments
     * @param rgroupId {@link Rgroup} identifier whose fragments are replaced
     * @param indices indices of fragments to replace
     * @throws com.beldetia.markush.gui.editor.model.UserActionException if editing is not allowed
     */
    public static void replaceWithMoreGeneral(GuiFragmentModel fragModel, int rgroupId, int... indices)
            throws UserActionException {
        // The editor is fetched first, so a UserActionException leaves the dialog untouched.
        StructureEditor editor = FragmentModelEditor.getEditorToReplaceWithMoreGeneral(fragModel, rgroupId, indices);
        List<Molecule> allFragments = fragModel.getFragments(rgroupId);
        // Each index is mapped to its fragment and cloned; for indices {0, 2}, fragments 0 and 2
        // are shown and also passed to the suggestion supplier.
        List<Molecule> oldMolecules = Arrays.stream(indices)
                                            .mapToObj(allFragments::get)
                                            .map(Molecule::clone)
                                            .collect(Collectors.toList());

        getInstance().openReplaceFragmentsDialog(
                oldMolecules,
                () -> ReplaceFragmentsSuggestionsProvider.provideMoreGeneralSuggestions(oldMolecules),
                editor,
                true);
    }

    /**
     * Replace the specified fragment with more specific fragments.
     *
     * @param fragModel {@link GuiFragmentModel} containing the fragments
     * @param rgroupId {@link Rgroup} identifier whose fragments are replaced
     * @param index the index of the fragment to replace
     * @throws com.beldetia.markush.gui.editor.model.UserActionException if editing is not allowed
     */
    public static void replaceWithMoreSpecific(GuiFragmentModel fragModel, int rgroupId, int index)
            throws UserActionException {
        StructureEditor editor = FragmentModelEditor.getEditorToReplaceWithMoreSpecific(fragModel, rgroupId, index);
        Molecule oldMolecule = fragModel.getFragment(rgroupId, index).clone();

        getInstance().openReplaceFragmentsDialog(
                Collections.singletonList(oldMolecule),
                () -> ReplaceFragmentsSuggestionsProvider.provideMoreSpecificSuggestions(oldMolecule),
                editor,
                false);
    }

    private void openReplaceFragmentsDialog(
            List<Molecule> oldMolecules,
            Supplier<List<Molecule>> suggestionSupplier,
            StructureEditor editor,
            boolean generalize) {

        // The labels swap by mode: generalizing shows specific old fragments and a general
        // suggestion, and specializing does the reverse.
        String nameOfNew = generalize ? "More General Fragment" : "More Specific Fragments";
        String nameOfOld = generalize ? "More Specific Fragments" : "More General Fragment";
        suggestionsList.setTitle("Suggestions for " + nameOfNew);
        oldMoleculesList.setTitle(nameOfOld);

        // Components are re-added in this order to stack top to bottom in column 1; generalizing
        // puts suggestions, the button row, then the old fragments, while specializing puts the
        // old fragments first.
        List<JComponent> rightComponents = generalize
                ? Arrays.asList(suggestionsList, buttonBox, oldMoleculesList)
                : Arrays.asList(oldMoleculesList, suggestionsList, buttonBox);

        // Removing before adding lets one dialog switch between both orders on each opening.
        rightComponents.forEach(mainPanel::remove);
        rightComponents.forEach(c -> mainPanel.add(c, createConstraints(1, 1, c != buttonBox)));

        // The suggestions list is not filled here; it stays empty from the last hide until done()
        // applies the new results.
        oldMoleculesList.setListData(oldMolecules);
        setSuggestionsLoader(new SuggestionsLoader(suggestionSupplier));
        suggestionsLoader.execute();

        openDialog(
                MarvinCheckerConfig.FRAGMENT,
                generalize ? "Replace with More General" : "Replace with More Specific",
                editor);
    }

    /**
     * The sketch uses height 3 to span all three right-hand rows. Components with fillY stretch
     * both ways and take vertical weight, while the button row gets weight 0 and stretches only
     * horizontally.
     */
    private static GridBagConstraints createConstraints(int gridX, int gridHeight, boolean fillY) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = gridX;
        constraints.gridheight = gridHeight;
        constraints.weightx = 1;
        constraints.weighty = fillY ? 1 : 0;
        constraints.insets = new Insets(MAIN_GRID_INSETS, MAIN_GRID_INSETS, MAIN_GRID_INSETS, MAIN_GRID_INSETS);
        constraints.fill = fillY ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        return constraints;
    }

    /**
     * A scroll pane holding a titled, wrapping list of 100×100 molecule cells. With no horizontal
     * scrollbar and a visible row count of -1, cells flow left to right and wrap to the viewport
     * width.
     */
    private static class MoleculeList extends JScrollPane {

        private final TitledBorder border;
        private final ListViewWithHint<Molecule> listView;

        MoleculeList() {
            setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

            listView = new ListViewWithHint<>();
            listView.setCellRenderer(new MultilineMoleculeListCellRenderer(LIST_NODE_SIZE, LIST_NODE_SIZE, 1, true));
            listView.setLayoutOrientation(JList.HORIZONTAL_WRAP);
            listView.setVisibleRowCount(-1);

            border = new TitledBorder("");
            setMinimumSize(new Dimension(LISTS_WIDTH, 150));
            setPreferredSize(new Dimension(LISTS_WIDTH, 150));
            setViewportView(listView);
            setBorder(border);
        }

        void setTitle(String title) {
            border.setTitle(title);
        }

        void setListData(List<Molecule> molecules) {
            // The whole list content is replaced; an empty list shows the list's empty hint.
            listView.setListData(molecules.toArray(new Molecule[0]));
        }
    }

    /**
     * Runs the supplier on a worker thread and hands the sorted result to the suggestions list in
     * done().
     */
    private class SuggestionsLoader extends SwingWorker<List<Molecule>, Void> {

        private final Supplier<List<Molecule>> provideSuggestions;

        private SuggestionsLoader(Supplier<List<Molecule>> suggestionSupplier) {
            this.provideSuggestions = suggestionSupplier;
        }

        @Override
        protected List<Molecule> doInBackground() {
            // The supplier's list is copied into an ArrayList so sorting works even if that list
            // cannot be modified.
            List<Molecule> suggestions = new ArrayList<>(provideSuggestions.get());

            // Each suggestion is cleaned here on the worker thread, before it is shown.
            suggestions.forEach(mol -> Cleaner.clean(mol, 2));

            // Ascending by atom count, then by mass; with counts and masses 4/60, 5/80 and 5/72,
            // the order is 4/60, 5/72, 5/80.
            suggestions.sort(Comparator
                    .comparingInt(MoleculeGraph::getAtomCount)
                    .thenComparingDouble(MoleculeGraph::getMass));

            return suggestions;
        }

        @Override
        protected void done() {
            // Runs on the event thread. Results are applied only if this loader was neither
            // cancelled nor replaced. The empty-list hint is set only once loading finishes. If
            // get() throws, the list keeps its current contents and the hint tells of the failure.
            if (!isCancelled() && suggestionsLoader == this) {
                // Clearing the field marks that no load is in progress.
                suggestionsLoader = null;
                suggestionsList.listView.setEmptyListHint("No suggestions can be provided");
                try {
                    suggestionsList.setListData(get());
                } catch (InterruptedException | ExecutionException e) {
                    logger.log(Level.WARNING, e.getMessage(), e);
                    suggestionsList.listView.setEmptyListHint("Suggestions could not be loaded");
                }
            }
        }
    }
}

/*
 * Side panel that lists the example lists of a MarkushEditorModel and lets the user add, import,
 * rename, remove and open them. It shows one of two cards: an "Add Example List" button when the
 * model has no lists, otherwise the list itself. A listener on the model rebuilds the labels or
 * the selection when the model reports changes, and a list selection by the user is sent back to
 * the model. The updatingListData flag blocks the selection events raised while the list data is
 * replaced, so a rebuild never pushes a selection into the model.
 */
package com.beldetia.markush.gui.editor.view;

import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.common.view.ExtendedMouseAdapter;
import com.beldetia.markush.gui.datatransfer.TransferHandlerUtil;
import com.beldetia.markush.gui.editor.model.MarkushEditorModel;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.model.StructureTableModelImporter;
import com.beldetia.markush.gui.structures.model.events.RowCountChangeEvent;
import com.beldetia.markush.gui.structures.model.events.StructureTableModelEvent;
import com.beldetia.markush.gui.structures.model.events.StructureTableRowHitColoringEvent;
import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.gui.util.FileSelector;
import com.beldetia.markush.gui.util.MarkushPropertyCleaner;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public class ExampleListManagerPanel extends AbstractSidePanel {
    /**
     * Renders as the list name followed by a grey suffix, for example "Examples [matching: 3 /
     * 10]" for 3 valid structures out of 10.
     */
    private static final String EXAMPLE_LIST_ENTRY_FORMAT = "<html>%s <span style=\"color:#a0a0a0\">[matching: %s / %d]</span></html>";

    private static final String NO_EXAMPLE_LISTS_COMPONENT = "no_example_lists";
    private static final String LIST_COMPONENT = "list";

    /**
     * Single listener instance, so the same object can be removed from the old model and added to
     * the new one.
     */
    private final ModelListener listener = new ModelListener();

    private final JList<String> list = new JList<>();

    private MarkushEditorModel model = null;
    private Runnable showCurrentListAction = null;
    /**
     * True only while list.setListData runs; onSelectionChanged ignores events during that time.
     */
    private boolean updatingListData = false;

    public ExampleListManagerPanel() {
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> onSelectionChanged());
        list.addKeyListener(new KeyAdapterImpl());
        list.addMouseListener(new MouseAdapterImpl());

        addCard(createNoExampleListsComponent(), NO_EXAMPLE_LISTS_COMPONENT);
        addCard(list, LIST_COMPONENT);

        updateView();
    }

    public Optional<MarkushEditorModel> getMarkushEditorModel() {
        return Optional.ofNullable(model);
    }

    /**
     * Setting the same model again does nothing; otherwise the listener moves from the old model
     * to the new one before the view is rebuilt.
     */
    public void setMarkushEditorModel(MarkushEditorModel model) {
        if (this.model == model) {
            return;
        }

        if (this.model != null) {
            this.model.removeListener(listener);
        }

        this.model = model;

        if (this.model != null) {
            this.model.addListener(listener);
        }

        updateView();
    }

    public void setShowCurrentListAction(Runnable showCurrentListAction) {
        this.showCurrentListAction = showCurrentListAction;
    }

    /**
     * Builds one label per example list, replaces the list data inside the guard, switches the
     * card, then re-applies the model's selection, which setListData may have cleared.
     */
    private void updateView() {
        final String[] data;
        final String componentToShow;

        if (model == null) {
            data = new String[0];
            componentToShow = "no_model";
        } else {
            List<MarkushEditorModel.ExampleList> exampleLists = model.getExampleLists();

            data = exampleLists.stream()
                    .map(this::getDisplayLabel)
                    .toArray(String[]::new);

            componentToShow = exampleLists.isEmpty() ? NO_EXAMPLE_LISTS_COMPONENT : LIST_COMPONENT;
        }

        updatingListData = true;
        try {
            list.setListData(data);
        } finally {
            updatingListData = false;
        }
        showCard(componentToShow);
        updateSelection();
    }

    private String getDisplayLabel(MarkushEditorModel.ExampleList exampleList) {
        StructureTableModel tableModel = exampleList.getTableModel();
        // "?" is shown instead of the valid count while the table model is still validating.
        String validStructureCount = tableModel.isValidationInProgress() ? "?" : String.valueOf(tableModel.getValidStructureCount());

        return String.format(EXAMPLE_LIST_ENTRY_FORMAT,
                exampleList.getName(), validStructureCount, tableModel.size());
    }

    /**
     * The model's current index, or -1 when it has none, is copied to the list only when it
     * differs, so no extra selection event is fired that onSelectionChanged would send back to the
     * model.
     */
    private void updateSelection() {
        if (model != null) {
            int oldSelection = list.getSelectedIndex();
            int newSelection = model.getCurrentExampleListIndex().orElse(-1);

            if (oldSelection != newSelection) {
                if (newSelection == -1) {
                    list.clearSelection();
                } else {
                    list.setSelectedIndex(newSelection);
                }
            }
        }
    }

    /**
     * Passes -1 to the model when the list has no selection.
     */
    private void onSelectionChanged() {
        if (model != null && !updatingListData) {
            model.selectExampleList(list.getSelectedIndex());
        }
    }


    private void addExampleList() {
        // The starting name "Examples" is passed through the model's conversion before it is
        // suggested; verification uses a null old name so every entered name is checked by the
        // model.
        String suggestedName = model.convertToValidExampleListName("Examples");
        final String name = DialogHandler.showVerifiedInputDialog(this, "Example list name:", "Add Example List", "Add",
                suggestedName, n -> verifyNewName(null, n));

        // A null name leaves the model unchanged.
        if (name != null) {
            model.addExampleList(name);
        }
    }

    /**
     * Opens a multi-file dialog, reads each file into a molecule list, cleans each molecule and
     * adds one example list per file, all through one shared importer.
     */
    private void importExampleLists() {
        final File[] selection = FileSelector.newOpenMolFileSelector(ExampleListManagerPanel.class, "Open Examples", "Open", null)
                .showMultipleOpenDialog(this);

        if (selection == null) {
            return;
        }

        // Null entries are dropped before reading, so files and moleculeLists use the same
        // positions.
        final List<File> files = Arrays.stream(selection).filter(Objects::nonNull).collect(Collectors.toList());
        final List<List<Molecule>> moleculeLists = TransferHandlerUtil.readFromFiles(files, () -> this);

        // The cleaner is applied to each molecule through forEach before the list reaches the
        // model.
        final MarkushPropertyCleaner cleaner = MarkushPropertyCleaner.nop()
                .setRemoveHitColoring(true)
                .setRemoveClaimExclusion(true)
                .setRemoveDocumentReferences(true)
                .setRemoveAttachmentOrderDisplayProperties(true)
                .setEnsure2d(true);

        final StructureTableModelImporter importer = StructureTableModelImporter.createInitialImporter()
                .setFilterUnsupportedStructures(true)
                .setFilterDuplicateStructures(true)
                .setAddNewColumns(true)
                .setReusable(files.size() > 1)
                .setDialogParent(() -> this);

        for (int i = 0; i < moleculeLists.size(); i++) {
            final List<Molecule> moleculeList = moleculeLists.get(i);

            // A null entry for a file is skipped, so no list is added for it.
            if (moleculeList != null) {
                moleculeList.forEach(cleaner);
                model.addExampleList(convertFileNameToExampleListName(files.get(i)), moleculeList, importer, false);
            }
        }
    }

    /**
     * Strips the text after the last dot: "set1.mrv" gives "set1", "a.b.sdf" gives "a.b", and a
     * name without a dot is kept whole; the model then turns the result into a valid list name.
     */
    private String convertFileNameToExampleListName(File file) {
        String fileName = file.getName();
        int extensionIndex = fileName.lastIndexOf(".");
        String baseName = extensionIndex == -1 ? fileName : fileName.substring(0, fileName.lastIndexOf("."));

        return model.convertToValidExampleListName(baseName);
    }

    private void renameExampleList(int index) {
        String oldName = model.getExampleList(index).getName();
        String name = DialogHandler.showVerifiedInputDialog(this, "Example list name:", "Rename Example List", "Rename",
                oldName, n -> verifyNewName(oldName, n));

        if (name != null) {
            model.renameExampleList(index, name);
        }
    }

    /**
     * An empty Optional accepts the name, and otherwise the verification result's text is
     * returned. The unchanged current name is accepted without asking the model, so the model
     * never checks a list against its own name.
     */
    private Optional<String> verifyNewName(String oldName, String newName) {
        if (oldName != null && oldName.equals(newName)) {
            return Optional.empty();
        }

        MarkushEditorModel.ExampleListNameVerificationResult result = model.verifyExampleListName(newName);
        return result == MarkushEditorModel.ExampleListNameVerificationResult.VALID ? Optional.empty() : Optional.of(result.toString());
    }

    /**
     * Only an explicit Yes removes the list; No or closing the dialog keeps it.
     */
    private void removeExampleList(int index) {
        int answer = DialogHandler.showConfirmDialog(this,
                String.format("<html>Do you want to remove the example list \"%s\"?<br/><b>This action cannot be undone.</b></html>",
                        model.getExampleList(index).getName()),
                "Remove Example List", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

        if (answer == JOptionPane.YES_OPTION) {
            model.removeExampleList(index);
        }
    }

    /**
     * Clicking the button opens a menu with two choices, empty list or import, at the click point;
     * without a model the click does nothing.
     */
    private JComponent createNoExampleListsComponent() {
        final JButton button = new JButton("Add Example List");
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (model != null) {
                    new NoExampleListsButtonContextMenu().show(button, e.getX(), e.getY());
                }
            }
        });

        return centered(button);
    }

    /**
     * Keys act on the selected list and are ignored, and not consumed, when nothing is selected.
     */
    private class KeyAdapterImpl extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            int selection = list.getSelectedIndex();

            if (selection == -1) {
                return;
            }

            switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                    // Enter is consumed even when no show action is set.
                    if (showCurrentListAction != null) {
                        showCurrentListAction.run();
                    }

                    e.consume();
                    break;

                case KeyEvent.VK_F2:
                    renameExampleList(selection);
                    e.consume();
                    break;

                case KeyEvent.VK_DELETE:
                    removeExampleList(selection);
                    e.consume();
                    break;
            }
        }
    }

    /**
     * A popup trigger first selects the row under the pointer, which through onSelectionChanged
     * also makes it the model's current list.
     */
    private class MouseAdapterImpl extends ExtendedMouseAdapter {
        @Override
        public void mousePopupTriggered(MouseEvent e) {
            int index = list.locationToIndex(e.getPoint());

            if (index == -1) {
                return;
            }

            list.setSelectedIndex(index);
            new ExampleListPopupMenu(index).show(list, e.getX(), e.getY());
        }

        @Override
        public void mouseDoubleLeftClicked(MouseEvent e) {
            if (showCurrentListAction != null) {
                showCurrentListAction.run();
            }
        }
    }

    private class NoExampleListsButtonContextMenu extends JPopupMenu {
        NoExampleListsButtonContextMenu() {
            final JMenuItem addEmptyExampleList = new JMenuItem("Empty List...", Icons.getIcon("common/add16.png"));
            final JMenuItem importExampleList = new JMenuItem("Import From File(s)...", Icons.getIcon("chemcurator/import_structures16.png"));

            add(addEmptyExampleList);
            add(importExampleList);

            addEmptyExampleList.addActionListener(e -> addExampleList());
            importExampleList.addActionListener(e -> importExampleLists());
        }
    }

    /**
     * The menu acts on the index it was created for; the F2 and Delete accelerators label the same
     * actions that KeyAdapterImpl handles.
     */
    private class ExampleListPopupMenu extends JPopupMenu {
        ExampleListPopupMenu(int index) {
            final JMenuItem addExampleList = new JMenuItem("Add Example List...", Icons.getIcon("common/add16.png"));
            final JMenuItem importExampleList = new JMenuItem("Import from File(s)...", Icons.getIcon("chemcurator/import_structures16.png"));
            final JMenuItem removeExampleList = new JMenuItem("Remove", Icons.getIcon("common/remove16.png"));
            final JMenuItem renameExampleList = new JMenuItem("Rename...", Icons.getIcon("common/rename16.png"));
            final JMenuItem showStructures = new JMenuItem("Show Structures", Icons.getIcon("markush/compounds16.png"));

            renameExampleList.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
            removeExampleList.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

            add(addExampleList);
            add(importExampleList);
            addSeparator();
            add(removeExampleList);
            add(renameExampleList);

            // Show Structures is added only when an action exists, so its listener never runs a
            // null action.
            if (showCurrentListAction != null) {
                addSeparator();
                add(showStructures);
            }

            addExampleList.addActionListener(e -> addExampleList());
            importExampleList.addActionListener(e -> importExampleLists());
            renameExampleList.addActionListener(e -> renameExampleList(index));
            removeExampleList.addActionListener(e -> removeExampleList(index));
            showStructures.addActionListener(e -> showCurrentListAction.run());
        }
    }

    private class ModelListener implements MarkushEditorModel.MarkushEditorModelListener {

        @Override
        public void exampleListSelectionChanged() {
            updateSelection();
        }

        @Override
        public void listOfExampleListsChanged() {
            updateView();
        }

        @Override
        public void exampleListChanged(StructureTableModelEvent e) {
            // Only row-count and hit-coloring events rebuild the labels; other table events are
            // ignored here.
            if (e instanceof RowCountChangeEvent || e instanceof StructureTableRowHitColoringEvent) {
                updateView();
            }
        }
    }
}

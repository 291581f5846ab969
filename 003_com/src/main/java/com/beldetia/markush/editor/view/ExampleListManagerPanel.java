/*
 * Shows the example lists of a MarkushEditorModel in a single-selection JList and lets the user
 * add, import, rename and remove them. The panel switches between a card holding an "Add Example
 * List" button and the list card. Model listener events rebuild the labels (updateView) or
 * re-select the current list (updateSelection). List selection changes go back to the model
 * through selectExampleList, and the replacingListData flag stops that echo while the list data is
 * swapped. Key, mouse and popup-menu handlers route to the operations, which change only the model
 * and rely on its notifications to refresh the view.
 */
package com.beldetia.markush.editor.view;

import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;
import com.beldetia.markush.datatransfer.TransferHandlerUtil;
import com.beldetia.markush.editor.model.MarkushEditorModel;
import com.beldetia.markush.editor.model.MarkushEditorModel.ExampleList;
import com.beldetia.markush.editor.model.MarkushEditorModel.ExampleListNameVerificationResult;
import com.beldetia.markush.editor.model.MarkushEditorModel.MarkushEditorModelListener;
import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.gui.util.ExtendedMouseAdapter;
import com.beldetia.markush.gui.util.MarkushPropertyCleaner;
import com.beldetia.markush.structurelist.model.StructureTableModel;
import com.beldetia.markush.structurelist.model.StructureTableModelImporter;
import com.beldetia.markush.structurelist.model.events.RowCountChangeEvent;
import com.beldetia.markush.structurelist.model.events.StructureTableModelEvent;
import com.beldetia.markush.structurelist.model.events.StructureTableRowHitColoringEvent;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * A side panel for managing example lists.
 */
public class ExampleListManagerPanel extends AbstractSidePanel {
    /** The format when the example lists are displayed in the {@link #list}. */
    private static final String EXAMPLE_LIST_ENTRY_FORMAT = "<html>%s <span style=\"color:#a0a0a0\">[matching: %s / %d]</span></html>";

    /** The name of the card which is shown if there are no example lists. */
    private static final String NO_EXAMPLE_LISTS_COMPONENT = "no_example_lists";
    /** The name of the card which is shown for displaying the example lists. */
    private static final String LIST_COMPONENT = "list";

    /** A listener which updates the view if the model has changed in a way which matters for the view. */
    private final ModelListener listener = new ModelListener();

    /** The component displaying the example lists. */
    private final JList<String> list = new JList<>();

    /** Opens a file chooser dialog to browse for example list files and returns the selected files. */
    private final Supplier<File[]> fileChooserDialog;

    /** The actual model which is being edited. */
    private MarkushEditorModel model = null;
    /** The {@link Runnable} which shows the current structure list. */
    private Runnable showCurrentListAction = null;
    /** Whether the list data is being replaced, so selection changes are not passed to the model. */
    private boolean replacingListData = false;

    /**
     * Constructs the panel.
     * @param fileChooserDialog the supplier which opens a file chooser dialog to browse for example list files
     *                          and returns the selected files
     */
    public ExampleListManagerPanel(final Supplier<File[]> fileChooserDialog) {
        this.fileChooserDialog = fileChooserDialog;

        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Every selection change, including programmatic ones from updateSelection, goes through
        // onSelectionChanged and is forwarded to the model unless suppressed there.
        this.list.addListSelectionListener(e -> this.onSelectionChanged());

        this.list.addKeyListener(new KeyAdapterImpl());
        this.list.addMouseListener(new MouseAdapterImpl());

        this.addCard(createNoExampleListsComponent(), NO_EXAMPLE_LISTS_COMPONENT);
        this.addCard(this.list, LIST_COMPONENT);

        // With no model yet, this shows the "no_model" card with empty list data.
        this.updateView();
    }

    // Dependencies

    /** Returns the model which is being edited. */
    public Optional<MarkushEditorModel> getMarkushEditorModel() {
        return Optional.ofNullable(this.model);
    }

    /** Sets the model which is being edited. */
    public void setMarkushEditorModel(final MarkushEditorModel model) {
        // The identity check avoids registering the same listener twice and avoids a redundant
        // rebuild.
        if (this.model == model) {
            return;
        }

        // The listener is detached from the previous model so that model's events no longer
        // refresh this panel.
        if (this.model != null) {
            this.model.removeListener(this.listener);
        }
        this.model = model;
        if (this.model != null) {
            this.model.addListener(this.listener);
        }

        this.updateView();
    }

    // Properties

    /** Sets the {@link Runnable} which shows the current structure list. */
    public void setShowCurrentListAction(final Runnable showCurrentListAction) {
        this.showCurrentListAction = showCurrentListAction;
    }

    // Update

    /** Updates the {@link #list} and the visible card according to the {@link #model}. */
    private void updateView() {
        String[] data;
        String componentToShow;

        if (this.model == null) {
            data = new String[0];
            componentToShow = "no_model";
        } else {
            final List<ExampleList> exampleLists = this.model.getExampleLists();
            // Labels are built in the model's order, so list index i is example list index i;
            // updateSelection, onSelectionChanged and the key and popup handlers all depend on
            // this.
            data = exampleLists.stream().map(this::getDisplayLabel).toArray(String[]::new);
            componentToShow = exampleLists.isEmpty() ? NO_EXAMPLE_LISTS_COMPONENT : LIST_COMPONENT;
        }

        // JList.setListData installs a new list model and clears the selection, which fires
        // selection events. Without this flag, onSelectionChanged would tell the model to select
        // -1. The finally block resets the flag even if setListData throws.
        this.replacingListData = true;
        try {
            this.list.setListData(data);
        } finally {
            this.replacingListData = false;
        }

        this.showCard(componentToShow);

        // Runs after the data swap so the model's current example list is selected again. This
        // setSelectedIndex fires onSelectionChanged, which sends the same index back to the model.
        this.updateSelection();
    }

    /** Returns the label shown in the {@link #list} based on the passed example list. */
    private String getDisplayLabel(final ExampleList exampleList) {
        final StructureTableModel tableModel = exampleList.getTableModel();

        // Shows "?" while validation runs. For example, a list "Examples" with 3 valid structures
        // out of 5 renders as "Examples [matching: 3 / 5]", with the bracketed part in gray.
        final String validStructureCount = tableModel.isValidationInProgress() ? "?" : String.valueOf(tableModel.getValidStructureCount());

        return String.format(
                EXAMPLE_LIST_ENTRY_FORMAT,
                exampleList.getName(),
                validStructureCount,
                tableModel.size()
        );
    }

    /** Makes the {@link #list} select the current example list according to the {@link #model}. */
    private void updateSelection() {
        if (this.model != null) {
            final int oldSelection = this.list.getSelectedIndex();
            // An absent current index maps to -1, JList's "no selection" value. The list is
            // changed only when it differs, which avoids firing selection events that would be
            // forwarded back to the model.
            final int newSelection = this.model.getCurrentExampleListIndex().orElse(-1);
            if (oldSelection != newSelection) {
                if (newSelection == -1) {
                    this.list.clearSelection();
                } else {
                    this.list.setSelectedIndex(newSelection);
                }
            }
        }
    }

    /**
     * A cleared list selection passes -1 to selectExampleList.
     */
    private void onSelectionChanged() {
        if (this.model != null && !this.replacingListData) {
            this.model.selectExampleList(this.list.getSelectedIndex());
        }
    }

    // Operations

    private void addExampleList() {
        // The suggested name is "Examples" after the model's name conversion.
        final String suggestedName = this.model.convertToValidExampleListName("Examples");

        // The dialog checks each typed name with verifyNewName with no old name, so every name is
        // checked against the model. Only a non-null result adds a list.
        final String name = DialogHandler.showVerifiedInputDialog(
                this,
                "Example list name:",
                "Add Example List", "Add",
                suggestedName,
                n -> this.verifyNewName(null, n)
        );
        if (name != null) {
            this.model.addExampleList(name);
        }
    }

    private void importExampleLists() {
        // Null entries from the chooser are dropped. The loop below pairs moleculeLists.get(i)
        // with files.get(i), so readFromFiles must yield one entry per file in the same order.
        final List<File> files = Arrays.stream(this.fileChooserDialog.get())
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        final List<List<Molecule>> moleculeLists = TransferHandlerUtil.readFromFiles(files, () -> this);

        // Applied to every imported molecule before it is added. It strips hit coloring, claim
        // exclusion, document references and attachment-order display properties, and ensures 2D
        // coordinates.
        final MarkushPropertyCleaner cleaner = MarkushPropertyCleaner.nop()
                .setRemoveHitColoring(true)
                .setRemoveClaimExclusion(true)
                .setRemoveDocumentReferences(true)
                .setRemoveAttachmentOrderDisplayProperties(true)
                .setEnsure2d(true);
        // One importer is shared by all files. It is marked reusable only when more than one file
        // was chosen.
        final StructureTableModelImporter importer = StructureTableModelImporter.createInitialImporter()
                .setFilterUnsupportedStructures(true)
                .setFilterDuplicateStructures(true)
                .setAddNewColumns(true)
                .setReusable(files.size() > 1)
                .setDialogParent(() -> this);

        for (int i = 0; i < moleculeLists.size(); i++) {
            final List<Molecule> moleculeList = moleculeLists.get(i);
            // A null molecule list creates no example list for that file.
            if (moleculeList != null) {
                moleculeList.forEach(cleaner);
                this.model.addExampleList(this.convertFileNameToExampleListName(files.get(i)), moleculeList, importer, false);
            }
        }
    }

    /**
     * Drops the text from the last dot on before converting the name through the model. For
     * example, "ring.sdf" becomes "ring", "a.b.sdf" becomes "a.b", and "README" stays unchanged.
     */
    private String convertFileNameToExampleListName(final File file) {
        final String fileName = file.getName();
        final int extensionIndex = fileName.lastIndexOf(".");
        final String baseName = extensionIndex == -1 ? fileName : fileName.substring(0, fileName.lastIndexOf("."));
        return this.model.convertToValidExampleListName(baseName);
    }

    private void renameExampleList(final int index) {
        final String oldName = this.model.getExampleList(index).getName();
        final String name = DialogHandler.showVerifiedInputDialog(
                this,
                "Example list name:",
                "Rename Example List", "Rename",
                oldName,
                n -> this.verifyNewName(oldName, n)
        );
        if (name != null) {
            this.model.renameExampleList(index, name);
        }
    }

    private Optional<String> verifyNewName(final String oldName, final String newName) {
        // Keeping the unchanged old name during a rename is accepted without asking the model.
        if (oldName != null && oldName.equals(newName)) {
            return Optional.empty();
        }

        final ExampleListNameVerificationResult result = this.model.verifyExampleListName(newName);
        // An empty Optional means the name is acceptable. Otherwise the result's toString text is
        // the rejection message.
        return result == ExampleListNameVerificationResult.VALID ? Optional.empty() : Optional.of(result.toString());
    }

    private void removeExampleList(final int index) {
        final int answer = DialogHandler.showConfirmDialog(this,
                String.format("<html>Do you want to remove the example list \"%s\"?<br/><b>This action cannot be undone.</b></html>", this.model.getExampleList(index).getName()),
                "Remove Example List", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // The list is removed only on an explicit Yes. No or closing the dialog leaves it
        // untouched.
        if (answer == JOptionPane.YES_OPTION) {
            this.model.removeExampleList(index);
        }
    }

    // GUI components

    /** The component which is shown when the model has no example lists. */
    private JComponent createNoExampleListsComponent() {
        final JButton button = new JButton("Add Example List");
        button.addActionListener(e -> {
            // Does nothing while no model is set, because addExampleList dereferences the model.
            if (this.model != null) {
                this.addExampleList();
            }
        });

        return centered(button);
    }

    // Inner classes

    private class KeyAdapterImpl extends KeyAdapter {
        @Override
        public void keyPressed(final KeyEvent e) {
            // Every shortcut acts on the selected row. With no selection the key is ignored and
            // not consumed.
            final int selection = ExampleListManagerPanel.this.list.getSelectedIndex();
            if (selection == -1) {
                return;
            }
            switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                    // Enter shows the current structure list. That is the selected one, because
                    // list selection is forwarded to the model.
                    if (ExampleListManagerPanel.this.showCurrentListAction != null) {
                        ExampleListManagerPanel.this.showCurrentListAction.run();
                    }
                    // Handled keys are consumed so no other listener processes them.
                    e.consume();
                    break;
                case KeyEvent.VK_F2:
                    ExampleListManagerPanel.this.renameExampleList(selection);
                    e.consume();
                    break;
                case KeyEvent.VK_DELETE:
                    ExampleListManagerPanel.this.removeExampleList(selection);
                    e.consume();
                    break;
                default:
                    break;
            }
        }
    }

    private class MouseAdapterImpl extends ExtendedMouseAdapter {
        @Override
        public void mousePopupTriggered(final MouseEvent e) {
            // locationToIndex returns the nearest cell, and -1 only when the list is empty.
            final int index = ExampleListManagerPanel.this.list.locationToIndex(e.getPoint());
            if (index == -1) {
                return;
            }

            // Selecting the row first makes it the model's current list, so the menu's actions and
            // "Show structures" refer to the clicked row.
            ExampleListManagerPanel.this.list.setSelectedIndex(index);

            new ExampleListPopupMenu(index).show(ExampleListManagerPanel.this.list, e.getX(), e.getY());
        }

        @Override
        public void mouseDoubleLeftClicked(final MouseEvent e) {
            // Runs for a double-click anywhere on the list and shows whichever list is current.
            if (ExampleListManagerPanel.this.showCurrentListAction != null) {
                ExampleListManagerPanel.this.showCurrentListAction.run();
            }
        }
    }

    private class ExampleListPopupMenu extends JPopupMenu {
        /**
         * The menu is bound to the row index it was opened for. Rename and remove act on that
         * index.
         */
        ExampleListPopupMenu(final int index) {
            final JMenuItem addExampleList = new JMenuItem("Add Example List...", Icons.getIcon("common/add16.png"));
            final JMenuItem importExampleList = new JMenuItem("Import From File(s)...", Icons.getIcon("chemcurator/import_structures16.png"));
            final JMenuItem renameExampleList = new JMenuItem("Rename...");
            final JMenuItem removeExampleList = new JMenuItem("Remove", Icons.getIcon("common/remove16.png"));
            final JMenuItem showStructures = new JMenuItem("Show structures", Icons.getIcon("markush/compounds16.png"));

            // These accelerators display the F2 and Delete shortcuts handled by KeyAdapterImpl.
            renameExampleList.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
            removeExampleList.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

            this.add(addExampleList);
            this.add(importExampleList);

            this.addSeparator();

            this.add(renameExampleList);
            this.add(removeExampleList);

            if (ExampleListManagerPanel.this.showCurrentListAction != null) {
                this.addSeparator();
                this.add(showStructures);
            }

            addExampleList.addActionListener(e -> ExampleListManagerPanel.this.addExampleList());
            importExampleList.addActionListener(e -> ExampleListManagerPanel.this.importExampleLists());
            renameExampleList.addActionListener(e -> ExampleListManagerPanel.this.renameExampleList(index));
            removeExampleList.addActionListener(e -> ExampleListManagerPanel.this.removeExampleList(index));
            showStructures.addActionListener(e -> ExampleListManagerPanel.this.showCurrentListAction.run());
        }
    }

    private class ModelListener implements MarkushEditorModelListener {
        @Override
        public void exampleListSelectionChanged() {
            // A selection change only re-selects the row; labels are not rebuilt.
            ExampleListManagerPanel.this.updateSelection();
        }

        @Override
        public void listOfExampleListsChanged() {
            ExampleListManagerPanel.this.updateView();
        }

        @Override
        public void exampleListChanged(final StructureTableModelEvent e) {
            // Only row-count and hit-coloring events of an example list's table trigger a full
            // rebuild of the labels. Other table events are ignored.
            if (e instanceof RowCountChangeEvent || e instanceof StructureTableRowHitColoringEvent) {
                ExampleListManagerPanel.this.updateView();
            }
        }
    }
}

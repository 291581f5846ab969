package com.beldetia.markush.gui.common.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.common.model.SingleStructureEditor;
import com.beldetia.markush.gui.common.model.StructureEditor;
import com.beldetia.markush.gui.editor.model.FragmentModelEditor;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.structures.view.StructureListView;
import com.beldetia.markush.gui.structures.view.StructureTableCellEditor;
import com.beldetia.markush.util.MoleculeUtils;

import java.awt.Window;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Dialog that contains a structure editor configured for the specific case.
 *
 */
public final class StructureEditorDialog extends AbstractStructureEditorDialog {

    private static final String NOT_COMPOUND_WARNING = "Query, Markush, and reaction features\nare not supported in this collection.";
    /**
     * An empty Optional accepts the molecule; otherwise the warning text is the rejection reason.
     */
    private static final StructureEditor.Checker COMPOUND_CHECKER = mol -> MoleculeUtils.isCompound(mol)
            ? Optional.empty()
            : Optional.of(NOT_COMPOUND_WARNING);

    private static StructureEditorDialog instance;

    private StructureEditorDialog(Window owner) {
        super(owner);
    }

    /**
     * Creates the singleton instance.
     * @param owner the {@link Window} to be the owner of the created dialog
     */
    public static void createInstance(final Window owner) {
        // The fragment replacement dialog is created on the same first call with the same owner.
        // Later calls change neither dialog.
        if (instance == null) {
            instance = new StructureEditorDialog(owner);
            ReplaceFragmentsDialog.createInstance(owner);
        }
    }

    /**
     * Returns the created instance.
     */
    private static StructureEditorDialog getInstance() {
        // Creates both dialogs with a null owner if createInstance was never called.
        createInstance(null);
        return instance;
    }

    /**
     * Opens the dialog for scaffold editing.
     *
     * @param fragModel {@link GuiFragmentModel} containing the scaffold
     */
    public static void editScaffold(GuiFragmentModel fragModel) {
        getInstance().openDialog(MarvinCheckerConfig.FRAGMENT, "Edit Scaffold", FragmentModelEditor.getScaffoldEditor(fragModel));
    }

    /**
     * Opens the dialog for adding a new definition fragment.
     *
     * @param fragModel {@link GuiFragmentModel} to which the fragment is added
     * @param rgroupId {@link Rgroup} identifier to which the fragment is added
     */
    public static void addFragment(GuiFragmentModel fragModel, int rgroupId) {
        getInstance().openDialog(MarvinCheckerConfig.FRAGMENT,
                "Add New Definition Fragment to " + fragModel.getDisplayName(rgroupId),
                FragmentModelEditor.getFragmentAdder(fragModel, rgroupId));
    }

    /**
     * Opens the dialog for editing fragments.
     *
     * @param fragModel {@link GuiFragmentModel} containing the fragment
     * @param rgroupId {@link Rgroup} identifier whose fragments are edited
     * @param indices indices of fragments to edit
     */
    public static void editFragments(GuiFragmentModel fragModel, int rgroupId, int... indices) {
        getInstance().openDialog(
                MarvinCheckerConfig.FRAGMENT,
                String.format("Edit R-group Definition %s (%s)",
                        indices.length == 1 ? "Fragment" : "Fragments",
                        fragModel.getDisplayName(rgroupId)),
                FragmentModelEditor.getFragmentEditor(fragModel, rgroupId, indices));
    }

    /**
     * Opens the dialog for editing an {@link Rgroup} instance.
     *
     * @param fragModel {@link GuiFragmentModel} containing the r-group
     * @param rgroupId {@link Rgroup} identifier to be edited
     */
    public static void editRgroup(GuiFragmentModel fragModel, int rgroupId) {
        getInstance().openDialog(
                MarvinCheckerConfig.FRAGMENT,
                String.format("Edit R-group Definition (%s)", fragModel.getDisplayName(rgroupId)),
                FragmentModelEditor.getRgroupEditor(fragModel, rgroupId));
    }

    /**
     * Opens the dialog for adding a new exemplified structure.
     *
     * @param listView containing the exemplified structure
     */
    public static void addExemplifiedStructure(final StructureListView listView) {
        // Only compounds pass the checker, and a saved structure is appended to the list.
        SingleStructureEditor editor = new SingleStructureEditor();
        editor.addChecker(COMPOUND_CHECKER);
        editor.setSaveAction(listView::addMolecule);
        getInstance().openDialog(MarvinCheckerConfig.COMPOUND, "Add New Exemplified Structure", editor);
    }

    /**
     * Opens an existing exemplified structure for viewing or editing.
     *
     * @param listView containing the exemplified structure
     * @param canSave whether the structure can be edited and saved
     */
    public static void openExemplifiedStructure(final StructureListView listView, final int index, final boolean canSave) {
        // index must be valid in the list's model. Without canSave, no checker and no save action
        // are set on the editor.
        Molecule mol = listView.getModel().getElementAt(index);
        SingleStructureEditor editor = new SingleStructureEditor(mol);
        String title;
        if (canSave) {
            title = "Edit Exemplified Structure";
            editor.addChecker(COMPOUND_CHECKER);
            editor.setSaveAction(m -> listView.setMolecule(index, m));
        } else {
            title = "View Exemplified Structure";
        }
        getInstance().openDialog(MarvinCheckerConfig.COMPOUND, title, editor);
    }

    /**
     * Opens the dialog for editing a structure table cell.
     *
     * @param mol {@link Molecule} to be edited
     * @param tableCellEditor editor that handles editing
     */
    public static void editTableCell(final Molecule mol, final StructureTableCellEditor tableCellEditor) {
        SingleStructureEditor editor = new SingleStructureEditor(mol);

        // The checker and the checker config both follow the cell's compounds-only flag, so
        // general cells accept any structure.
        if (tableCellEditor.isCompoundsOnly()) {
            editor.addChecker(COMPOUND_CHECKER);
        }
        editor.setSaveAction(tableCellEditor::stopCellEditing);
        // Cancelling the dialog also cancels the cell edit, so the table does not stay in editing
        // mode.
        editor.setCancelAction(tableCellEditor::cancelCellEditing);

        getInstance().openDialog(tableCellEditor.isCompoundsOnly()
                ? MarvinCheckerConfig.COMPOUND
                : MarvinCheckerConfig.GENERAL, "Edit Structure", editor);
    }

    /**
     * Opens the dialog for editing a {@link Molecule} instance.
     *
     * @param title the title of the dialog
     * @param input {@link Molecule} to be edited
     * @param saveAction receives the edited molecule to save
     */
    public static void editStructure(String title, Molecule input, Consumer<Molecule> saveAction) {
        // No checker is added, so any structure can be saved.
        SingleStructureEditor editor = new SingleStructureEditor(input);
        editor.setSaveAction(saveAction);
        getInstance().openDialog(MarvinCheckerConfig.GENERAL, title, editor);
    }

    /**
     * Opens the dialog for viewing a {@link Molecule} instance.
     *
     * @param title the title of the dialog
     * @param input {@link Molecule} to be viewed
     */
    public static void viewStructure(String title, Molecule input) {
        // No save action is set on this editor.
        getInstance().openDialog(MarvinCheckerConfig.GENERAL, title, new SingleStructureEditor(input));
    }

    /**
     * Hides singleton dialog instance.
     */
    public static void hideInstance() {
        // Goes through getInstance, so hiding before creation builds the dialog first.
        getInstance().setVisible(false);
    }
}

/*
 * Transfer handler for the fragment editor. Exporting copies the selected fragments together with
 * the model's claim hierarchy string. Importing goes through importMolecules, which decides
 * whether claim exclusions and document references survive and rejects empty or reaction input. It
 * then hands off to importMarkush if any molecule is an RgMolecule, or to importFragments
 * otherwise. Drops that the base class treats as reorders come to reorderMolecules, which
 * rearranges one group.
 */
package com.beldetia.markush.gui.datatransfer;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.gui.common.model.FusedStructureEditor;
import com.beldetia.markush.gui.editor.model.FragmentModelEditor;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.gui.util.IndexBiMap;

import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class FragmentTransferHandler extends MoleculeTransferHandler<FragmentEditorComponent> {

    @Override
    final Class<FragmentEditorComponent> getComponentClass() {
        return FragmentEditorComponent.class;
    }

    @Override
    protected MoleculeTransferable createTransferable(JComponent c) {
        FragmentEditorComponent component = getComponent(c);
        List<Molecule> molecules = component.getSelectedFragments();
        String claimHierarchy = component.getFragmentModel().getClaimHierarchyAsString();

        return !molecules.isEmpty() ?
                new MoleculeTransferable(MoleculeSource.SourceType.FRAGMENTS, component, claimHierarchy, molecules) :
                null;
    }

    @Override
    boolean reorderMolecules(TransferInfo<FragmentEditorComponent> info, IndexBiMap indexMapping, int newIndexOfFirstMoved, int newIndexOfLastMoved) {
        FragmentEditorComponent component = info.getComponent();
        GuiFragmentModel fragModel = component.getFragmentModel();
        int rgroupId = component.getTargetRgroupId();
        fragModel.reorderFragments(rgroupId, indexMapping);
        fragModel.getSelectionModel().selectFragments(rgroupId, newIndexOfFirstMoved, newIndexOfLastMoved);
        return true;
    }

    @Override
    boolean importMolecules(TransferInfo<FragmentEditorComponent> info, MoleculeSource input) {
        FragmentEditorComponent component = info.getComponent();

        // Keys are compared through TransferInfo, and document references survive only when the
        // source is from the same project.
        boolean sameProject = info.acceptContextKey(input.getContextKey());
        // Claim exclusions are kept only for fragments copied within the same project under an
        // identical claim hierarchy; otherwise loadMolecules strips them.
        boolean keepClaimExclusion = sameProject
                && input.getSourceType() == MoleculeSource.SourceType.FRAGMENTS
                && isClaimHierarchyTheSame(component, input);
        List<Molecule> molecules = input.loadMolecules(keepClaimExclusion, sameProject);

        if (TransferHandlerUtil.isAllEmpty(molecules)) {
            return false;
        }
        if (molecules.stream().anyMatch(Molecule::isReaction)) {
            DialogHandler.showWarningMessageDialog(
                    component.getDialogParent(),
                    "<html>The clipboard contains illegal structures.<br/>Reaction features cannot be used here.</html>",
                    "Illegal Structures");
            return false;
        }

        // The first RgMolecule anywhere in the list replaces the Markush and the rest are dropped;
        // if there is none, the whole list goes to importFragments.
        Optional<Molecule> firstMarkush = molecules.stream().filter(mol -> mol instanceof RgMolecule).findFirst();
        return firstMarkush
                .map(molecule -> importMarkush(component, molecule, molecules.size()))
                .orElseGet(() -> importFragments(component, molecules, input.getSourceType(), keepClaimExclusion));
    }

    private static boolean isClaimHierarchyTheSame(FragmentEditorComponent component, MoleculeSource input) {
        return input
                .getClaimHierarchy()
                .map(component.getFragmentModel().getClaimHierarchyAsString()::equals)
                .orElse(false);
    }

    private static boolean importMarkush(FragmentEditorComponent component, Molecule firstMarkush, int moleculeCount) {
        // Confirmation is asked only when the model already holds content, and an empty model is
        // replaced silently.
        if (!component.getFragmentModel().isEmpty()) {
            String message = String.format(
                    "<html>The clipboard contains a Markush structure.<br/>Do you want to replace the current Markush with it?%s</html>",
                    moleculeCount > 1 ? "<br/><br/>(All other molecules on the clipboard will be discarded.)" : "");
            String[] options = {"Replace", "Cancel"};
            int answer = DialogHandler.showOptionDialog(
                    component.getDialogParent(),
                    message, "Replace Markush",
                    JOptionPane.OK_CANCEL_OPTION,
                    null, options, options[0]);
            if (answer != JOptionPane.OK_OPTION) {
                return false;
            }
        }

        component.getFragmentModel().setMarkush(firstMarkush);
        return true;
    }

    private static boolean importFragments(FragmentEditorComponent component, List<Molecule> molecules, MoleculeSource.SourceType sourceType, boolean keepClaimExclusion) {
        GuiFragmentModel fragModel = component.getFragmentModel();
        int rgroupId = component.getTargetRgroupId();

        // A target id of -1 sets the scaffold from the first molecule only, and any others are
        // ignored.
        if (rgroupId == -1) {
            fragModel.setScaffold(molecules.get(0));
            return true;
        }

        // The replace-or-append question is asked only for files brought onto a group that already
        // has fragments; every other case appends.
        DialogHandler.AdditionMode mode = sourceType == MoleculeSource.SourceType.EXTERNAL_FILES && fragModel.getFragmentCount(rgroupId) != 0 ?
                DialogHandler.showStructureAdditionModeDialog(component::getDialogParent) :
                DialogHandler.AdditionMode.APPEND;

        FusedStructureEditor editor;
        switch (mode) {
            case REPLACE:
                // REPLACE edits every current index, so a group of three fragments yields indices
                // 0, 1 and 2.
                int[] indices = IntStream.range(0, fragModel.getFragmentCount(rgroupId)).toArray();
                editor = FragmentModelEditor.getFragmentEditor(fragModel, rgroupId, indices);
                break;

            case APPEND:
                editor = FragmentModelEditor.getFragmentAdder(fragModel, rgroupId);
                break;

            default:
                return false;
        }
        // When exclusions are kept, the editor's addition policy is cleared to null before saving.
        if (keepClaimExclusion) {
            editor.setAdditionPolicy(null);
        }
        editor.saveAllWithProperties(molecules);
        return true;
    }
}

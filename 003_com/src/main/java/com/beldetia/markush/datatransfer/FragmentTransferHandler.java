/*
 * Moves molecules into and out of a fragment editor. Export copies the selected fragments along
 * with the model's claim hierarchy string. Import loads the incoming molecules and refuses empty
 * content or reactions. It then either replaces the whole Markush with the first R-group molecule
 * or writes the molecules to the scaffold or the target R-group.
 */
package com.beldetia.markush.datatransfer;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.editor.model.FragmentModelEditor;
import com.beldetia.markush.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.gui.util.FusedStructureEditor;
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
    protected MoleculeTransferable createTransferable(JComponent target) {
        FragmentEditorComponent component = getComponent(target);
        List<Molecule> molecules = component.getSelectedFragments();
        String claimHierarchy = component.getFragmentModel().getClaimHierarchyAsString();
        return !molecules.isEmpty() ? new MoleculeTransferable(MoleculeSource.SourceType.FRAGMENTS, component, claimHierarchy, molecules) : null;
    }

    /**
     * Reorders the target R-group by the mapping, then selects the moved block at its new
     * positions; it always returns true.
     */
    @Override
    boolean reorderMolecules(
            TransferInfo<FragmentEditorComponent> info,
            IndexBiMap indexMapping,
            int newIndexOfFirstMoved,
            int newIndexOfLastMoved) {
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
        boolean sameProject = info.acceptContextKey(input.getContextKey());
        // Document references survive only within the same context. Claim exclusions also need a
        // fragment source with an equal claim hierarchy, so fragments copied between contexts lose
        // them.
        boolean keepClaimExclusion = sameProject && input.getSourceType() == MoleculeSource.SourceType.FRAGMENTS
                && isClaimHierarchyTheSame(component, input);
        List<Molecule> molecules = input.loadMolecules(keepClaimExclusion, sameProject);
        // A batch that counts as empty is refused, and one reaction anywhere rejects the whole
        // batch after a warning.
        if (TransferHandlerUtil.isAllEmpty(molecules)) {
            return false;
        } else if (molecules.stream().anyMatch(Molecule::isReaction)) {
            DialogHandler.showWarningMessageDialog(
                    component.getDialogParent(),
                    "<html>The clipboard contains illegal structures.<br/>Reaction features cannot be used here.</html>",
                    "Illegal Structures");
            return false;
        }
        // One R-group molecule switches to Markush import: only the first one found is used and
        // the others are dropped. Otherwise every molecule goes to importFragments.
        Optional<Molecule> firstMarkush = molecules.stream().filter(mol -> mol instanceof RgMolecule).findFirst();
        return firstMarkush
                .map(molecule -> importMarkush(component, molecule, molecules.size()))
                .orElseGet(() -> importFragments(component, molecules, input.getSourceType(), keepClaimExclusion));
    }

    /**
     * False when the source has no claim hierarchy; otherwise the two strings must match exactly.
     */
    private static boolean isClaimHierarchyTheSame(FragmentEditorComponent component, MoleculeSource input) {
        return input.getClaimHierarchy()
                .map(component.getFragmentModel().getClaimHierarchyAsString()::equals)
                .orElse(false);
    }

    private static boolean importMarkush(FragmentEditorComponent component, Molecule firstMarkush, int moleculeCount) {
        // Confirmation is asked only when the model already has content; the discard note appears
        // when more than one molecule was loaded.
        if (!component.getFragmentModel().isEmpty()) {
            String message = String.format(
                    "<html>The clipboard contains a Markush structure.<br/>Do you want to replace the current Markush with it?%s</html>",
                    moleculeCount > 1 ? "<br/><br/>(All other molecules on the clipboard will be discarded.)" : "");
            String[] options = new String[]{"Replace", "Cancel"};
            int answer = DialogHandler.showOptionDialog(
                    component.getDialogParent(),
                    message,
                    "Replace Markush",
                    JOptionPane.OK_CANCEL_OPTION,
                    null,
                    options,
                    options[0]);
            // Any answer other than YES_OPTION leaves the model unchanged.
            if (answer != JOptionPane.YES_OPTION) {
                return false;
            }
        }
        component.getFragmentModel().setMarkush(firstMarkush);
        return true;
    }

    private static boolean importFragments(
            FragmentEditorComponent component,
            List<Molecule> molecules,
            MoleculeSource.SourceType sourceType,
            boolean keepClaimExclusion) {
        GuiFragmentModel fragModel = component.getFragmentModel();
        int rgroupId = component.getTargetRgroupId();
        // -1 denotes the scaffold
        if (rgroupId == -1) {
            // The scaffold takes only the first molecule; the rest are ignored.
            fragModel.setScaffold(molecules.get(0));
        } else {
            // The user picks a mode only for external files going to an R-group that already has
            // fragments; every other case appends.
            DialogHandler.AdditionMode mode = sourceType == MoleculeSource.SourceType.EXTERNAL_FILES && fragModel.getFragmentCount(rgroupId) != 0
                    ? DialogHandler.showStructureAdditionModeDialog(component::getDialogParent)
                    : DialogHandler.AdditionMode.APPEND;
            FusedStructureEditor editor;
            switch (mode) {
                case REPLACE:
                    // Replace targets all existing fragments: with three fragments the editor gets
                    // indices [0, 1, 2].
                    int[] indices = IntStream.range(0, fragModel.getFragmentCount(rgroupId)).toArray();
                    editor = FragmentModelEditor.getFragmentEditor(fragModel, rgroupId, indices);
                    break;
                case APPEND:
                    editor = FragmentModelEditor.getFragmentAdder(fragModel, rgroupId);
                    break;
                // Any other mode imports nothing and reports failure.
                default:
                    return false;
            }
            // The addition policy is set to null only when claim exclusions are kept.
            if (keepClaimExclusion) {
                editor.setAdditionPolicy(null);
            }
            editor.saveAllWithProperties(molecules);
        }
        return true;
    }
}

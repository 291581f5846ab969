package com.beldetia.markush.gui.datatransfer;

import com.beldetia.markush.gui.util.IndexBiMap;
import com.google.common.collect.ImmutableList;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.commons.lang3.ArrayUtils;

abstract class MoleculeTransferHandler<C extends MoleculeComponent> extends BaseTransferHandler<C> {

    private static final Logger logger = Logger.getLogger(MoleculeTransferable.class.getName());
    private static final List<FlavorConverter<?>> CONVERTERS;

    static {
        // Order matters: the first converter whose flavor is offered is used, so the internal
        // molecule flavor is preferred over file lists and plain strings.
        CONVERTERS = ImmutableList.of(
                new MoleculeFlavorConverter(), // this must go first
                new FileListFlavorConverter(),
                new StringFlavorConverter()
        );
    }

    @Override
    public int getSourceActions(JComponent c) {
        // MOVE is offered only by components that support reordering, since that is the only move
        // this handler performs.
        return getComponent(c).isReorderSupported() ? COPY_OR_MOVE : COPY;
    }

    @Override
    public final boolean canImport(TransferSupport support) {
        // Checking and importing share one code path, so they cannot disagree about what is
        // accepted.
        return importData(support, true);
    }

    /**
     *
     * @see CONVERTERS
     */
    @Override
    public final boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        // Checks only the flavors and the component's willingness to import; source types and drop
        // rules are not checked.
        return TransferHandlerUtil.withErrorHandling(
                () -> getComponent(comp).acceptImport() && supportsAnyOf(transferFlavors));
    }

    private boolean supportsAnyOf(DataFlavor[] transferFlavors) {
        return CONVERTERS.stream()
                .map(FlavorConverter::getFlavor)
                .anyMatch(f -> ArrayUtils.contains(transferFlavors, f));
    }

    @Override
    public final boolean importData(JComponent comp, Transferable transferable) {
        return importData(new TransferSupport(comp, transferable));
    }

    @Override
    public final boolean importData(TransferSupport support) {
        return importData(support, false);
    }

    /**
     * the body of both {@see TransferHandler#canImport} and
     * {@see TransferHandler#importData} can be expressed in terms of this
     * method.
     *
     * @param support
     * @param onlyChecking whether to check whether the operation is logically
     * doable or to actually do it
     * @return whether the operation is doable / was successful
     */
    private boolean importData(TransferSupport support, boolean onlyChecking) {
        TransferInfo<C> info = new TransferInfo<>(getComponent(support.getComponent()), support);
        return TransferHandlerUtil.withErrorHandling(() -> importData(info, onlyChecking));
    }

    final boolean importData(TransferInfo<C> info, boolean onlyChecking) {
        C component = info.getComponent();
        if (!component.acceptImport()) {
            return false;
        }
        MoleculeSource input = getMoleculeSource(info);
        if (input == null) {
            return false;
        }
        // A drop back onto its own source component, compared by identity, is a reorder and uses
        // MOVE. Every other drop copies.
        if (info.isDrop()) {
            boolean isReorder = component.isReorderSupported()
                    && component == input.getSource().orElse(null);
            info.setShowDropLocation(isReorder || component.isDropLocationVisibleWhenNotReordering());
            info.setDropAction(isReorder ? MOVE : COPY);
            if (isReorder) {
                // A reorder skips canImportMolecules, so same-component drops are accepted even
                // though internal sources otherwise cannot be dropped.
                return onlyChecking || reorderMolecules(info);
            }
        }
        // While only checking, the short-circuit stops before anything is loaded or imported.
        return canImportMolecules(info, input) && (onlyChecking || importMolecules(info, input));
    }

    /**
     * Converters are tried in CONVERTERS order and later ones are never consulted. Null means no
     * offered flavor is supported.
     */
    private static MoleculeSource getMoleculeSource(TransferInfo<?> info) {
        return CONVERTERS.stream()
                .filter(c -> info.isDataFlavorSupported(c.getFlavor()))
                .map(c -> c.getMoleculeSource(info))
                .findFirst()
                .orElse(null);
    }

    final boolean reorderMolecules(TransferInfo<C> info) {
        C component = info.getComponent();
        int dropIndex = info.getDropIndex();
        // -1 means there is no usable drop index.
        if (dropIndex == -1) {
            return false;
        }
        Collection<Integer> selection = component.getIndicesToReorder();
        // Selected items above the drop point shift it up. For example, selection {1,3} dropped at
        // 4 has both items before 4, so insertIndex is 2.
        int insertIndex = dropIndex - (int) selection.stream().filter(i -> i < dropIndex).count();

        IndexBiMap indexMapping = calculateIndexMapping(selection, insertIndex);
        if (indexMapping.isEmpty()) {
            return false;
        }
        // The moved block occupies insertIndex to insertIndex + size - 1; in the example above, 2
        // to 3.
        return reorderMolecules(info, indexMapping, insertIndex, insertIndex + selection.size() - 1);
    }

    abstract boolean reorderMolecules(TransferInfo<C> info, IndexBiMap indexMapping, int newIndexOfFirstMoved, int newIndexOfLastMoved);

    /**
     * returns a mapping that is the identity apart from moving the selection
     * from its current position to the given location.
     *
     * @param selection
     * @param moveSelectionTo
     * @return
     */
    static IndexBiMap calculateIndexMapping(Collection<Integer> selection, int moveSelectionTo) {
        // An empty selection gives an empty mapping, which reorderMolecules treats as nothing to
        // do.
        if (selection.isEmpty()) {
            return new IndexBiMap(Collections.emptyList());
        }

        List<Integer> selectedList = new ArrayList<>(selection);
        selectedList.sort(null);

        // the mapping must cover both the target range and the last selected index
        int lastChanged = Math.max(
                moveSelectionTo + selectedList.size(),
                selectedList.get(selectedList.size() - 1));

        // initialise mapping of selected rows
        List<Integer> indexMapping = new ArrayList<>(Collections.nCopies(lastChanged + 1, null));
        // Selected rows are packed in ascending order starting at the target. For selection {1,3}
        // moved to 2, 1→2 and 3→3, with lastChanged max(2+2, 3) = 4.
        for (int i = 0; i < selectedList.size(); i++) {
            indexMapping.set(selectedList.get(i), moveSelectionTo + i);
        }
        // initialise mapping for non-selected rows
        for (int from = 0, to = 0; from <= lastChanged; from++) {
            if (indexMapping.get(from) == null) {
                if (to == moveSelectionTo) {
                    to += selectedList.size();
                }
                indexMapping.set(from, to);
                to++;
            }
        }
        return new IndexBiMap(indexMapping);
    }

    private boolean canImportMolecules(TransferInfo<C> info, MoleculeSource input) {
        // Internal copies of structures can be pasted but not dropped. Document selections can be
        // dropped only onto a component with a matching context key. External files and text are
        // always accepted. A new SourceType needs a case here or it throws.
        switch (input.getSourceType()) {
            case MARKUSH:
            case FRAGMENTS:
            case STRUCTURE_LIST:
                return !info.isDrop();

            case DOCUMENT_SELECTION:
                return !info.isDrop() || info.acceptContextKey(input.getContextKey());

            case EXTERNAL_FILES:
            case EXTERNAL_STRING:
                return true;

            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * this only tries to import the given source to the given location. It does
     * NOT check if the source is acceptable, the caller must do so before
     * calling this method.
     *
     * @param info
     * @param input
     * @return
     */
    abstract boolean importMolecules(TransferInfo<C> info, MoleculeSource input);

    //<editor-fold defaultstate="collapsed" desc="FlavorConverter">
    static class MoleculeFlavorConverter extends FlavorConverter<MoleculeTransferable> {

        @Override
        DataFlavor getFlavor() {
            return MoleculeTransferable.FLAVOR;
        }

        @Override
        MoleculeSource getMoleculeSource(TransferInfo<?> info) {
            return getData(info);
        }
    }

    static class FileListFlavorConverter extends FlavorConverter<List<File>> {

        @Override
        DataFlavor getFlavor() {
            return DataFlavor.javaFileListFlavor;
        }

        /**
         * The file list is read lazily, only when molecules are loaded.
         */
        @Override
        MoleculeSource getMoleculeSource(TransferInfo<?> info) {
            return new MoleculeSource.External(
                    MoleculeSource.SourceType.EXTERNAL_FILES,
                    () -> TransferHandlerUtil.readFlatListFromFiles(getData(info), info::getDialogParent));
        }
    }

    static class StringFlavorConverter extends FlavorConverter<String> {

        @Override
        DataFlavor getFlavor() {
            return DataFlavor.stringFlavor;
        }

        @Override
        MoleculeSource getMoleculeSource(TransferInfo<?> info) {
            // Whether it is a drop is passed on to the string reader along with the dialog parent.
            return new MoleculeSource.External(
                    MoleculeSource.SourceType.EXTERNAL_STRING,
                    () -> TransferHandlerUtil.readFromString(getData(info), info.isDrop(), info::getDialogParent));
        }
    }

    abstract static class FlavorConverter<T> {

        /**
         * @return the type of Transferable that can be torn up
         */
        abstract DataFlavor getFlavor();

        /**
         * @param info
         * @return the data from the info transferred to a molecule source data
         * object.
         */
        abstract MoleculeSource getMoleculeSource(TransferInfo<?> info);

        /**
         *
         * @param info
         * @return the data from the info transferred to an object of type T.
         * Returns null if fails.
         */
        @SuppressWarnings("unchecked")
        T getData(TransferInfo<?> info) {
            // Failures are logged and give null. An unsupported flavor is logged as SEVERE because
            // the flavor was checked beforehand, and I/O problems as WARNING.
            try {
                return (T) info.getTransferable().getTransferData(getFlavor());
            } catch (UnsupportedFlavorException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            } catch (IOException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
            return null;
        }
    }

    //</editor-fold>
}

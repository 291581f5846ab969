/*
 * Wraps molecules with their source type, context key, source component and an optional claim
 * hierarchy so Swing data transfer can carry them. Inside the application the custom flavor hands
 * over this same object, so the receiver loads the molecules itself; other receivers get plain
 * text exported from the molecules.
 */
package com.beldetia.markush.gui.datatransfer;

import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;
import com.google.common.collect.ImmutableList;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

public class MoleculeTransferable extends MoleculeSource.Internal implements Transferable {

    /**
     * The representation class is this class, which is why getTransferData returns the instance
     * itself for this flavor.
     */
    static final DataFlavor FLAVOR = new DataFlavor(MoleculeTransferable.class, "molecules");

    private static final List<DataFlavor> SUPPORTED_FLAVORS = ImmutableList.of(FLAVOR, DataFlavor.stringFlavor);

    MoleculeTransferable(MoleculeSource.SourceType sourceType, ContextSupport source, List<Molecule> molecules) {
        this(sourceType, source, null, molecules);
    }

    MoleculeTransferable(MoleculeSource.SourceType sourceType, ContextSupport source, String claimHierarchy, List<Molecule> molecules) {
        // The context key is read from the source component once, at construction.
        super(sourceType, source.getContextKey(), source, claimHierarchy, molecules);
    }

    @Override
    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        return SUPPORTED_FLAVORS.contains(flavor);
    }

    @Override
    public final DataFlavor[] getTransferDataFlavors() {
        return SUPPORTED_FLAVORS.toArray(new DataFlavor[0]);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (FLAVOR.equals(flavor)) {
            return this;
        }
        if (DataFlavor.stringFlavor.equals(flavor)) {
            List<Molecule> molecules = loadMolecules(false, false);
            // A fragment source with more than one molecule is fused into a single molecule, so
            // the text holds one structure; a single fragment is exported as it is.
            if (getSourceType() == MoleculeSource.SourceType.FRAGMENTS && molecules.size() > 1) {
                molecules = List.of(MoleculeUtils.fuseFragments(molecules, false));
            }
            return TransferHandlerUtil.exportToString(molecules);
        }
        throw new UnsupportedFlavorException(flavor);
    }
}

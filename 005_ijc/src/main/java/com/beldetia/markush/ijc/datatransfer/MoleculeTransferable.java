/*
 * Carries a set of molecules for a copy or drag, offered only as plain text. The constructor
 * stores the list returned by `MoleculeUtils.cloneMolecules` rather than the caller's list. Each
 * call to `getTransferData` fuses the stored molecules into one molecule and exports it as an MRV
 * string, and nothing is cached.
 */
package com.beldetia.markush.ijc.datatransfer;

import beldetia.struc.Molecule;

import com.beldetia.util.mol.MoleculeUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@code Transferable} for transferring molecules. It supports the string
 * data flavor.<br>
 * The string content will be an MRV string of the molecules fused into a
 * single molecule.
 *
 * @deprecated
 */
@Deprecated
class MoleculeTransferable implements Transferable {
    private static final Logger logger = Logger.getLogger(
            MoleculeTransferable.class.getName());

    private final List<Molecule> molecules;

    MoleculeTransferable(List<Molecule> molecules) {
        this.molecules = MoleculeUtils.cloneMolecules(molecules);
    }

    @Override
    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        // Only `stringFlavor` is accepted, matching the single flavor listed by
        // `getTransferDataFlavors`.
        return DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public final DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DataFlavor.stringFlavor};
    }

    @Override
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException {
        if (DataFlavor.stringFlavor.equals(flavor)) {
            // The fused result is wrapped in a one-element list because `exportToString` takes a
            // collection.
            List<Molecule> fused = List.of(MoleculeUtils.fuseFragments(molecules));
            return exportToString(fused);
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    private static String exportToString(Collection<Molecule> molecules) {
        try {
            return MoleculeUtils.exportToMrv(molecules);
        } catch (IOException ex) {
            // An export `IOException` is logged as a warning and turned into an empty string, so
            // the receiver gets empty text instead of an exception.
            logger.log(Level.WARNING, ex.getMessage(), ex);
            return "";
        }
    }

}

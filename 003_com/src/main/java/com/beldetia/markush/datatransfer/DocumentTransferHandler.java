/*
 * Copy-only transfer handler for a document selection list. It packs the selected molecules into a
 * transferable tagged as a document selection and pauses the reference viewer's scrolling while
 * the export runs. The pause starts in createTransferable and is lifted in exportDone, so the two
 * calls must stay paired.
 */
package com.beldetia.markush.datatransfer;

import beldetia.struc.Molecule;

import com.beldetia.markush.document.ReferenceViewer;

import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class DocumentTransferHandler extends BaseTransferHandler<DocumentSelectionListComponent> {

    private static final Logger logger = Logger.getLogger(DocumentTransferHandler.class.getName());

    @Override
    Class<DocumentSelectionListComponent> getComponentClass() {
        return DocumentSelectionListComponent.class;
    }

    @Override
    protected MoleculeTransferable createTransferable(JComponent target) {
        DocumentSelectionListComponent selectionList = getComponent(target);
        List<Molecule> molecules = selectionList.getSelectedValuesList();
        // An empty selection yields no transferable and leaves scrolling untouched.
        if (molecules.isEmpty()) {
            return null;
        } else {
            ReferenceViewer referenceViewer = selectionList.getReferenceViewer();
            referenceViewer.suspendReferenceScrolling();
            logger.log(Level.FINE, "Reference scrolling is suspended.");
            return new MoleculeTransferable(MoleculeSource.SourceType.DOCUMENT_SELECTION, selectionList, molecules);
        }
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        DocumentSelectionListComponent selectionList = getComponent(source);
        ReferenceViewer referenceViewer = selectionList.getReferenceViewer();
        // Restores without checking data or action, so it runs whatever the outcome of the export.
        referenceViewer.restoreReferenceScrolling();
        logger.log(Level.FINE, "Reference scrolling is restored.");
    }
}

/*
 * Copy source for a document selection list: exporting wraps the selected molecules in a
 * transferable and pauses the viewer's reference scrolling, and the export callback turns
 * scrolling back on.
 */
package com.beldetia.markush.gui.datatransfer;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.document.ReferenceViewer;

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
    protected MoleculeTransferable createTransferable(JComponent c) {
        DocumentSelectionListComponent selectionList = getComponent(c);
        List<Molecule> molecules = selectionList.getSelectedValuesList();
        // An empty selection exports nothing and leaves scrolling untouched here.
        if (molecules.isEmpty()) {
            return null;
        }
        ReferenceViewer referenceViewer = selectionList.getReferenceViewer();
        // Scrolling stays suspended for the length of the export, and exportDone below is the
        // matching restore.
        referenceViewer.suspendReferenceScrolling();
        logger.log(Level.FINE, "Reference scrolling is suspended.");
        return new MoleculeTransferable(MoleculeSource.SourceType.DOCUMENT_SELECTION, selectionList, molecules);
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        // The action and the data are ignored, so scrolling is restored however the export ended.
        DocumentSelectionListComponent selectionList = getComponent(source);
        ReferenceViewer referenceViewer = selectionList.getReferenceViewer();
        referenceViewer.restoreReferenceScrolling();
        logger.log(Level.FINE, "Reference scrolling is restored.");
    }
}

/*
 * Document selection list whose context key comes from its reference viewer, so transfers match by
 * that viewer's key.
 */
package com.beldetia.markush.datatransfer;

import beldetia.struc.Molecule;

import com.beldetia.markush.document.ReferenceViewer;

import java.util.List;

public interface DocumentSelectionListComponent extends ContextSupport {

    ReferenceViewer getReferenceViewer();

    @Override
    default String getContextKey() {
        return getReferenceViewer().getContextKey();
    }

    List<Molecule> getSelectedValuesList();
}

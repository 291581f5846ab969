/*
 * A selectable list of molecules tied to a reference viewer, whose context key it reuses when
 * matching transfers.
 */
package com.beldetia.markush.gui.datatransfer;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.document.ReferenceViewer;

import java.util.List;

public interface DocumentSelectionListComponent extends ContextSupport {

    ReferenceViewer getReferenceViewer();

    @Override
    default String getContextKey() {
        return getReferenceViewer().getContextKey();
    }

    List<Molecule> getSelectedValuesList();
}

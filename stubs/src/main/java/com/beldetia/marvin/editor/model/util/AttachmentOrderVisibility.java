// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: records the mode in the molecule's display property; the renderer draws no attachment orders)
package com.beldetia.marvin.editor.model.util;

import beldetia.struc.Molecule;
import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

public enum AttachmentOrderVisibility {
    MARKUSH_EDITOR_MODE, HIDE;

    public void apply(Molecule molecule) {
        molecule.setPropertyObject(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_ATTACHMENT_ORDER_VISIBILITY.toString(), name());
    }
}

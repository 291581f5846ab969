/*
 * Supplies a target structure and receives the fingerprint of a linked reference.
 */
package com.beldetia.markush.gui.document;

import beldetia.struc.Molecule;

public interface ReferenceLinkingSupport {

    Molecule getTargetStructure();

    void linkReference(String fingerprint);

}

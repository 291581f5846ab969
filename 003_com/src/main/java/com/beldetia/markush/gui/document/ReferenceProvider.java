/*
 * Checks whether a context's document is loaded, starts linking for a client, and links molecules
 * into a context.
 */
package com.beldetia.markush.gui.document;

import beldetia.struc.Molecule;

import java.util.Collection;

public interface ReferenceProvider {

    boolean isDocumentLoaded(String contextKey);

    void startLinking(String contextKey, ReferenceLinkingSupport client);

    void linkMolecules(String contextKey, Collection<Molecule> molecules);

}

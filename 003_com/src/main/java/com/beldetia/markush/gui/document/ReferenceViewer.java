/*
 * A context-aware view that marks references by fingerprint and can pause and resume scrolling to
 * them.
 */
package com.beldetia.markush.gui.document;

import com.beldetia.markush.gui.datatransfer.ContextSupport;

import java.util.Collection;

public interface ReferenceViewer extends ContextSupport {

    void updateReferenceMarker(Collection<String> fingerprints);

    void suspendReferenceScrolling();

    void restoreReferenceScrolling();

}

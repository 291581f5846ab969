/*
 * Holds one process-wide reference provider, which may be absent; callers test isDefined before
 * they use it.
 */
package com.beldetia.markush.gui.document;

import com.beldetia.markush.gui.util.DialogHandler;

import java.awt.Component;
import java.util.function.Supplier;

public class ReferenceProviderService {

    /**
     * Null until setInstance runs; isDefined reports which state it is in.
     */
    private static ReferenceProvider instance = null;

    public static void setInstance(ReferenceProvider referenceProvider) {
        instance = referenceProvider;
    }

    public static ReferenceProvider getInstance() {
        return instance;
    }

    public static boolean isDefined() {
        return instance != null;
    }

    /**
     * Expects a provider to be set. Linking starts only when the provider reports the context's
     * document as loaded; otherwise a dialog tells the user to open the document first.
     */
    public static void checkAndStartLinking(String contextKey, ReferenceLinkingSupport client, Supplier<Component> dialogParent) {
        if (instance.isDocumentLoaded(contextKey)) {
            instance.startLinking(contextKey, client);
        } else {
            DialogHandler.showWarningMessageDialog(dialogParent.get(),
                "Open the document first.",
                "Cannot Add Reference to Document"
            );
        }
    }

}

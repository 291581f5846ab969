/*
 * Holds the molecule property keys for a document's original name and its source.
 */
package com.beldetia.markush.gui.document;

public class DocumentPropertyConstants {

    private DocumentPropertyConstants(){
    }

    public static final String NAME_PROPERTY_KEY = "Original name";
    public static final String SOURCE_PROPERTY_KEY = "Source";

}

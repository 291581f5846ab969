/*
 * Reads, writes and clears one fixed molecule property that holds a document reference, and tells
 * whether a given property key is that one.
 */
package com.beldetia.markush.gui.document;

import beldetia.struc.Molecule;

public final class DocumentReferenceUtils {

    private static final String REFERENCE_PROPERTY = "chemcurator_reference";

    private DocumentReferenceUtils() {
    }

    public static boolean isReferencePropertyKey(String key) {
        return REFERENCE_PROPERTY.equals(key);
    }

    public static void setReferenceProperty(Molecule molecule, String value) {
        molecule.setProperty(REFERENCE_PROPERTY, value);
    }

    public static String getReferenceProperty(Molecule molecule) {
        // The cast assumes the property holds a String; clearing the property sets it to null.
        return (String) molecule.getPropertyObject(REFERENCE_PROPERTY);
    }

    public static void clearReferenceProperty(Molecule molecule) {
        molecule.setProperty(REFERENCE_PROPERTY, null);
    }

}

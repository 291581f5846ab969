// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.marvin.editor.model.properties;

import java.util.Arrays;

/** Property keys (their toString()) that hold display data, not chemistry. */
public enum NonVisiblePropertyKey {
    GRAPHICAL_PROPERTY_FORMATTED_LABEL, GRAPHICAL_PROPERTY_RGROUPS_WITH_VISIBLE_LIGAND_ORDER, INTERNAL_PROPERTY_TEMPORARY_MOLECULE_ID, GRAPHICAL_PROPERTY_ATTACHMENT_ORDER_VISIBILITY;

    public static boolean isNonVisiblePropertyKey(String key) {
        return Arrays.stream(values()).anyMatch(k -> k.toString().equals(key));
    }
}

// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.paint.internal.properties;

public enum NonVisiblePropertyKey {
    GRAPHICAL_PROPERTY_FORMATTED_LABEL, GRAPHICAL_PROPERTY_RGROUPS_WITH_VISIBLE_LIGAND_ORDER, INTERNAL_PROPERTY_TEMPORARY_MOLECULE_ID, GRAPHICAL_PROPERTY_ATTACHMENT_ORDER_VISIBILITY;
}

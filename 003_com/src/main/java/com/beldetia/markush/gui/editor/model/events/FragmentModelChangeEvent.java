/*
 * Marker interface grouping events that report a change to a fragment model.
 */
package com.beldetia.markush.gui.editor.model.events;

public interface FragmentModelChangeEvent extends FragmentModelEvent {

}

package com.beldetia.markush.gui.editor.model;

import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;

import java.util.EventListener;

/**
 * Interface for listening to fragment model events.
 */
public interface FragmentModelListener extends EventListener {

	/**
	 * Called with the event describing a change of the fragment model.
	 */
	void modelChanged(FragmentModelEvent event);

}

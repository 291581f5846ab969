/*
 * Root event type; every event reports the GuiFragmentModel it came from.
 */
package com.beldetia.markush.gui.editor.model.events;

import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

public interface FragmentModelEvent {

    GuiFragmentModel getSource();
}

/*
 * Callback interface receiving a FragmentModelEvent whenever a fragment model changes.
 */
package com.beldetia.markush.editor.model;

import com.beldetia.markush.editor.model.events.FragmentModelEvent;

import java.util.EventListener;

public interface FragmentModelListener extends EventListener {
    void modelChanged(FragmentModelEvent event);
}

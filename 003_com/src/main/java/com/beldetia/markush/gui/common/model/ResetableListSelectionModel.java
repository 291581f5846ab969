/*
 * Extends Swing's default selection model with plain Runnable listeners that run whenever the
 * selection is replaced by setSelectionInterval or cleared.
 */
package com.beldetia.markush.gui.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;

/**
 * A {@link DefaultListSelectionModel} extension that fires an event when its
 * selection has been reset.
 */
public class ResetableListSelectionModel extends DefaultListSelectionModel {
    private final List<Runnable> listSelectionResetListeners = new ArrayList<>(1);
    
    public void addListSelectionResetListener(Runnable listener) {
        listSelectionResetListeners.add(listener);
    }
    
    public void removeListSelectionResetListener(Runnable listener) {
        listSelectionResetListeners.remove(listener);
    }
    
    /**
     * Listeners run in the order they were added. A listener added twice runs twice, and remove
     * drops only one of its entries.
     */
    public void fireListSelectionReset() {
        listSelectionResetListeners.forEach(Runnable::run);
    }
    
    @Override
    public void setSelectionInterval(int index0, int index1) {
        super.setSelectionInterval(index0, index1);
        // Fired after super's call, so listeners see the new selection.
        fireListSelectionReset();
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
        fireListSelectionReset();
    }
}

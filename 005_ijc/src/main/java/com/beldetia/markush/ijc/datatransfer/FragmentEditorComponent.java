package com.beldetia.markush.ijc.datatransfer;

import beldetia.struc.Molecule;

import java.util.List;

/**
 * Additional interface for fragment editor component used by
 * {@link FragmentTransferHandler}.<br>
 * The components of fragment editor which emits fragments for dragging
 * (e.g. scaffold, tree, etc.) should implement this interface.
 * 
 * @deprecated
 */
@Deprecated
public interface FragmentEditorComponent {
    /**
     * Returns the selected fragments which will be dragged.
     * 
     * @return the list of selected fragments
     */
    List<Molecule> getSelectedFragments();
}

/*
 * A table cell editor that does not edit in place. When editing starts, it passes a copy of the
 * cell's molecule and this editor to the structure editor dialog, and it returns a renderer image
 * of the unchanged molecule as the editor component. stopCellEditing(Molecule) stores a new value
 * before editing ends, so getCellEditorValue then gives the table that molecule; a plain stop
 * keeps the original one. Editing starts on a left double click or on the INTERNAL_EDIT_EVENT
 * marker.
 */
package com.beldetia.markush.gui.structures.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.common.view.StructureEditorDialog;
import com.beldetia.markush.gui.document.ReferenceProviderService;
import com.beldetia.markush.gui.structures.model.StructureTableModel;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

public class StructureTableCellEditor extends AbstractCellEditor implements TableCellEditor {
    
    /**
     * Matched by identity in isCellEditable, so only this very instance starts editing
     * programmatically; its source object has no meaning.
     */
    static final EventObject INTERNAL_EDIT_EVENT = new EventObject(new Object());
    
    private final StructureTableCellRenderer cellRenderer;
    private final boolean isCompoundsOnly;
    private Molecule molecule;
    
    
    public StructureTableCellEditor(final StructureTableModel tableModel) {
        this(tableModel, ReferenceProviderService.isDefined());
    }
    
    public StructureTableCellEditor(final StructureTableModel tableModel, final boolean showBrokenLinks) {
        this.cellRenderer = new StructureTableCellRenderer(tableModel, showBrokenLinks);
        this.isCompoundsOnly = tableModel.isCompoundsOnly();
        cellRenderer.setEnabled(false);
    }
    
    @Override
    public Component getTableCellEditorComponent(final JTable table, final Object value, boolean isSelected, final int row, final int column) {
        molecule = (Molecule) value;
        // The dialog gets a copy, so the table's molecule is untouched until an edited molecule is
        // handed back through stopCellEditing(Molecule).
        final Molecule editorMol = molecule.clone();
        StructureEditorDialog.editTableCell(editorMol, StructureTableCellEditor.this);
        // hasFocus is passed as true, so the cell under edit is drawn with the focus border.
        return cellRenderer.getTableCellRendererComponent(table, molecule, isSelected, true, row, column);
    }

    @Override
    public Molecule getCellEditorValue() {
        return molecule;
    }
    
    @Override
    public boolean isCellEditable(final EventObject e) {
        if (e == INTERNAL_EDIT_EVENT) {
            return true;
        } else if (e instanceof MouseEvent) {
            MouseEvent event = (MouseEvent) e;
            // Requires exactly two left clicks; single clicks, other buttons and key events don't
            // start editing.
            return SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2;
        } 
        return false;
    }
    
    public boolean isCompoundsOnly() {
        return isCompoundsOnly;
    }

    public void stopCellEditing(final Molecule mol) {
        molecule = mol;
        stopCellEditing();
    }
    
    @Override
    public boolean stopCellEditing() {
        // The dialog is hidden before the table is told that editing stopped.
        StructureEditorDialog.hideInstance();
        return super.stopCellEditing();
    }
}

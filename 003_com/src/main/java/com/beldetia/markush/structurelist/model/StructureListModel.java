package com.beldetia.markush.structurelist.model;

import beldetia.struc.Molecule;

import java.util.HashMap;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Represents a {@code StructureTableModel} as {@code ListModel} of structures
 * only. Its content is changed accordingly with the changes of the enclosed
 * table model.
 */
public final class StructureListModel implements ListModel<Molecule> {

    private final StructureTableModel tableModel;

    /**
     * Remembers which adapter wraps each list listener, so removal unregisters the same table
     * listener. Adding one listener twice replaces the entry and leaves the first adapter
     * registered on the table.
     */
    private final HashMap<ListDataListener, TableModelListener> listenerAdapters = new HashMap<>();

    /**
     * Creates a structure list model.
     *
     * @param tableModel the table model to take from
     */
    public StructureListModel(StructureTableModel tableModel) {
        this.tableModel = tableModel;
    }

    /**
     * Returns the table model this structure list model uses.
     *
     * @return the table model
     */
    public StructureTableModel getTableModel() {
        return tableModel;
    }

    /**
     * Returns the size of the underlying table model.
     *
     * @return the size of the underlying table model
     */
    public int size() {
        return tableModel.getRowCount();
    }

    @Override
    public int getSize() {
        return size();
    }

    /**
     * Returns visually highlighted copy of the molecule at the given row.
     *
     * @param index the row of the molecule to get
     * @return visually highlighted molecule at the given row
     */
    @Override
    public Molecule getElementAt(int index) {
        return tableModel.getColoredMolecule(index);
    }

    @Override
    public void addListDataListener(ListDataListener listener) {
        final ListenerAdapter adapter = new ListenerAdapter(listener);
        listenerAdapters.put(listener, adapter);
        tableModel.addTableModelListener(adapter);
    }

    @Override
    public void removeListDataListener(ListDataListener listener) {
        final TableModelListener adapter = listenerAdapters.remove(listener);
        tableModel.removeTableModelListener(adapter);
    }

    /**
     * Inner class so that events carry StructureListModel.this as their source, not the table
     * model.
     */
    @SuppressWarnings("ucd")
    private class ListenerAdapter implements TableModelListener {

        final ListDataListener listener;

        ListenerAdapter(ListDataListener listener) {
            this.listener = listener;
        }

        @Override
        public void tableChanged(TableModelEvent e) {
            // Row ranges are passed on unchanged. A whole-table Swing update arrives as UPDATE
            // with lastRow Integer.MAX_VALUE and is forwarded as such. Other event types are
            // dropped.
            switch (e.getType()) {
                case TableModelEvent.DELETE:
                    listener.intervalRemoved(new ListDataEvent(StructureListModel.this, ListDataEvent.INTERVAL_REMOVED, e.getFirstRow(), e.getLastRow()));
                    break;
                case TableModelEvent.UPDATE:
                    listener.contentsChanged(new ListDataEvent(StructureListModel.this, ListDataEvent.CONTENTS_CHANGED, e.getFirstRow(), e.getLastRow()));
                    break;
                case TableModelEvent.INSERT:
                    listener.intervalAdded(new ListDataEvent(StructureListModel.this, ListDataEvent.INTERVAL_ADDED, e.getFirstRow(), e.getLastRow()));
                    break;
                default:
                    break;
            }
        }
    }
}

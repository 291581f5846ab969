/*
 * Presents a StructureTableModel's rows as a Swing ListModel of molecules. Size and element
 * lookups go straight to the table's row count and getMolecule, so the list holds no data of its
 * own. Each ListDataListener is wrapped in a ListenerAdapter registered on the table model, which
 * turns table row events into the matching list interval events. The map remembers which adapter
 * belongs to which list listener, so removal can unregister the same adapter object.
 */
package com.beldetia.markush.gui.structures.model;

import beldetia.struc.Molecule;

import java.util.HashMap;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * <p>
 * A {@code ListModel} for a {@code StructureTableModel}. {@code List} operations
 * are identical to the operations of the backing {@code StructureTableModel}.
 * Changes in the underlying {@code StructureTableModel} are notified by
 * {@code ListDataListener}s.
 * </p>
 */
public final class StructureListModel implements ListModel<Molecule> {

    private final StructureTableModel tableModel;
    /**
     * Keyed by the caller's list listener; without it, removeListDataListener could not find the
     * adapter that was registered on the table.
     */
    private final HashMap<ListDataListener, TableModelListener> listenerAdapters = new HashMap<>();

    public StructureListModel(StructureTableModel tableModel) {
        this.tableModel = tableModel;
    }

    public StructureTableModel getTableModel() {
        return tableModel;
    }

    public int size() {
        return tableModel.getRowCount();
    }

    @Override
    public int getSize() {
        return size();
    }

    @Override
    public Molecule getElementAt(int index) {
        return tableModel.getMolecule(index);
    }

    @Override
    public void addListDataListener(ListDataListener listener) {
        ListenerAdapter adapter = new ListenerAdapter(listener);
        listenerAdapters.put(listener, adapter);
        tableModel.addTableModelListener(adapter);
    }

    @Override
    public void removeListDataListener(ListDataListener listener) {
        // Removes the mapping and unregisters that same adapter, so the table stops sending it
        // events.
        TableModelListener adapter = listenerAdapters.remove(listener);
        tableModel.removeTableModelListener(adapter);
    }

    private class ListenerAdapter implements TableModelListener {

        final ListDataListener listener;

        ListenerAdapter(ListDataListener listener) {
            this.listener = listener;
        }

        @Override
        public void tableChanged(TableModelEvent e) {
            // INSERT, DELETE and UPDATE each map to the list callback of the same meaning. Row
            // indices pass through unchanged, so a table-wide update (last row Integer.MAX_VALUE,
            // or first row HEADER_ROW for structure changes) reaches list listeners with those
            // same values.
            switch (e.getType()) {
                case TableModelEvent.INSERT:
                    // The event source is the list model rather than the table, so list listeners
                    // see the object they registered with.
                    listener.intervalAdded(new ListDataEvent(
                            StructureListModel.this,
                            ListDataEvent.INTERVAL_ADDED,
                            e.getFirstRow(),
                            e.getLastRow()
                    ));
                    break;

                case TableModelEvent.DELETE:
                    listener.intervalRemoved(new ListDataEvent(
                            StructureListModel.this,
                            ListDataEvent.INTERVAL_REMOVED,
                            e.getFirstRow(),
                            e.getLastRow()
                    ));
                    break;

                case TableModelEvent.UPDATE:
                    listener.contentsChanged(new ListDataEvent(
                            StructureListModel.this,
                            ListDataEvent.CONTENTS_CHANGED,
                            e.getFirstRow(),
                            e.getLastRow()
                    ));
                    break;
            }
        }
    }
}

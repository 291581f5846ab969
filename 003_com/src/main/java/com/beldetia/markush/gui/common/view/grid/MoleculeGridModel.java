/*
 * Stores molecules in one flat list and shows it as a table that fills row by row across a
 * settable number of columns. Cell (row, column) maps to list index row * columnCount + column,
 * and the helpers below split an index back into row and column. Every coordinate therefore
 * depends on the current column count. Changing the count fires a structure change, while adding
 * and clearing fire row events that match the reflowed rows.
 */
package com.beldetia.markush.gui.common.view.grid;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class MoleculeGridModel extends AbstractTableModel {

    public static final int MIN_COLUMN_COUNT = 1;
    public static final int MAX_COLUMN_COUNT = 50;
    public static final int DEFAULT_COLUMN_COUNT = 5;

    private int columnCount = DEFAULT_COLUMN_COUNT;
    private final List<Molecule> molList = new ArrayList<>();


    @Override
    public int getColumnCount() {
        return columnCount;
    }


    void setColumnCount(int columnCount) {
        if (columnCount < MIN_COLUMN_COUNT || columnCount > MAX_COLUMN_COUNT) {
            throw new IllegalArgumentException(String.format("Column count must be between %d and %d.", MIN_COLUMN_COUNT, MAX_COLUMN_COUNT));
        }
        this.columnCount = columnCount;
        fireTableStructureChanged();
    }


    @Override
    public int getRowCount() {
        // The last molecule's row plus one. An empty list gives -1 + 1 = 0 rows, and 12 molecules
        // in 5 columns give 11 / 5 + 1 = 3.
        return getRowIndex(molList.size() - 1) + 1;
    }


    @Override
    public Object getValueAt(int row, int column) {
        int index = getCellIndex(row, column);
        // Cells past the end of the list in the last row return null.
        return index < molList.size() ? molList.get(index) : null;
    }


    int getCellIndex(int row, int column) {
        // Negative coordinates, such as -1 when nothing is selected, give -1.
        return (row < 0 || column < 0) ? -1 : (row * columnCount + column);
    }


    int getRowIndex(int cellIndex) {
        return cellIndex >= 0 ? cellIndex / columnCount : -1;
    }


    int getColumnIndex(int cellIndex) {
        return cellIndex >= 0 ? cellIndex % columnCount : -1;
    }


    public void clear() {
        if (!molList.isEmpty()) {
            // Counted before clearing, because afterwards the row count would be 0.
            int rowCount = getRowCount();
            molList.clear();
            fireTableRowsDeleted(0, rowCount - 1);
        }
    }


    public void add(Molecule mol) {
        addAll(Collections.singletonList(mol));
    }


    public void addAll(Collection<Molecule> mols) {
        int lastRow = getRowIndex(molList.size() - 1);
        molList.addAll(mols);
        int newLastRow = getRowIndex(molList.size() - 1);
        // The old last row may have been only partly filled and gain molecules, so it is reported
        // as updated, and any wholly new rows as inserted. For example, 7 molecules in 5 columns
        // end on row 1. Adding 4 gives 11, so row 1 is updated and row 2 inserted.
        if (lastRow >= 0) {
            fireTableRowsUpdated(lastRow, lastRow);
        }
        if (newLastRow > lastRow) {
            fireTableRowsInserted(lastRow + 1, newLastRow);
        }
    }


    public int size() {
        return molList.size();
    }
}

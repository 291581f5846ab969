package com.beldetia.markush.gui.structures.model;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.common.model.ResetableListSelectionModel;
import com.beldetia.markush.gui.document.DocumentReferenceUtils;
import com.beldetia.markush.gui.editor.model.FragmentModelListener;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.editor.model.events.FragmentModelChangeEvent;
import com.beldetia.markush.gui.editor.model.events.FragmentModelEvent;
import com.beldetia.markush.gui.hitcoloring.HitColoringCache;
import com.beldetia.markush.gui.hitcoloring.HitColoringController;
import com.beldetia.markush.gui.hitcoloring.HitColoringOptions;
import com.beldetia.markush.gui.hitcoloring.StructureValidationStatus;
import com.beldetia.markush.gui.structures.model.events.CellChangeEvent;
import com.beldetia.markush.gui.structures.model.events.ColumnRenamedEvent;
import com.beldetia.markush.gui.structures.model.events.ColumnsAddedEvent;
import com.beldetia.markush.gui.structures.model.events.ColumnsRemovedEvent;
import com.beldetia.markush.gui.structures.model.events.ColumnsReorderedEvent;
import com.beldetia.markush.gui.structures.model.events.ReferenceChangeEvent;
import com.beldetia.markush.gui.structures.model.events.RowsAddedEvent;
import com.beldetia.markush.gui.structures.model.events.RowsDeletedEvent;
import com.beldetia.markush.gui.structures.model.events.RowsReorderedEvent;
import com.beldetia.markush.gui.structures.model.events.RowsReplacedEvent;
import com.beldetia.markush.gui.structures.model.events.StructureTableModelEvent;
import com.beldetia.markush.gui.structures.model.events.StructureTableModelListener;
import com.beldetia.markush.gui.structures.model.events.StructureTableRowCheckedEvent;
import com.beldetia.markush.gui.structures.model.events.StructureTableRowHitColoringEvent;
import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.gui.util.IndexBiMap;
import com.beldetia.markush.util.ListUtils;
import com.beldetia.markush.util.MoleculeUtils;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * <p>
 * Table model of a structure collection, for example an example list of a Markush structure. The
 * fixed columns "#" (row number) and "Structure" come first. The other columns hold data read
 * from the structures' properties or values calculated from the structures.
 * </p>
 * <p>
 * Changes are reported to {@code StructureTableModelListener}s by the events of the events
 * package. The undoable ones are built the way {@code StructureTableModelUndoManager} replays
 * them: rows added or replaced are copied from the model after the change, rows deleted and
 * references before it. The model holds one selection shared by all of its views. With a fragment
 * model, its structures are validated against the current claim of that model, and the hits of
 * the selected structures are colored on the Markush structure.
 * </p>
 * <p>
 * Only {@link #acceptMolecule(Molecule)} may be called off the EDT.
 * </p>
 */
public class StructureTableModel extends AbstractTableModel {

    private static final String ROW_NUMBER_COLUMN = "#";
    private static final String STRUCTURE_COLUMN = "Structure";

    private final GuiFragmentModel fragmentModel;
    private final StructureTableModelOptions options;
    /**
     * The fixed columns stay at index 0 and 1.
     */
    private List<ColumnDescriptor> columns = new ArrayList<>();
    private List<StructureTableRow> rows = new ArrayList<>();
    private String displayIdColumnName = null;
    private final ResetableListSelectionModel selectionModel = new ResetableListSelectionModel();
    private final List<StructureTableModelListener> listeners = new CopyOnWriteArrayList<>();
    private final HitColoringController hitColoringController = new HitColoringController();
    /**
     * Kept in a field, so the same instance is removed that was added.
     */
    private final FragmentModelListener fragmentModelListener = this::onFragmentModelChange;
    /**
     * Duplicate flags by row, computed when first asked after a change of the rows.
     */
    private boolean[] duplicates = null;

    /**
     * @param fragmentModel the Markush structure the structures are validated against, or null for
     * a table without validation
     * @param options the options of the table; its columns follow the fixed ones
     */
    public StructureTableModel(GuiFragmentModel fragmentModel, StructureTableModelOptions options) {
        this.fragmentModel = fragmentModel;
        this.options = options.clone();
        columns.add(new ColumnDescriptor(ROW_NUMBER_COLUMN, ColumnType.INTEGER));
        columns.add(new ColumnDescriptor(STRUCTURE_COLUMN, ColumnType.MOLECULE));
        for (ColumnDescriptor column : options.getColumns()) {
            if (findColumnIndex(column.getName()) == -1) {
                columns.add(column);
            }
        }
        // The Markush coloring shows the hits of the selected structures, so it follows the
        // selection once it has settled.
        selectionModel.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                applyHitColoringToFragmentModel();
            }
        });
        if (fragmentModel != null) {
            fragmentModel.addListener(fragmentModelListener);
        }
    }

    // ---------------------------------------
    // Options and context
    // ---------------------------------------

    public boolean isEditable() {
        return options.isEditable();
    }

    public boolean isCompoundsOnly() {
        return options.isCompoundsOnly();
    }

    public boolean isColumnChangeEnabled() {
        return options.isColumnChangeEnabled();
    }

    boolean isCheckerEnabled() {
        return options.isCheckerEnabled();
    }

    public GuiFragmentModel getFragmentModel() {
        return fragmentModel;
    }

    /**
     * The context key of the fragment model, or the empty string without one.
     */
    public String getContextKey() {
        return fragmentModel != null ? fragmentModel.getContextKey() : "";
    }

    /**
     * Tells if the molecule can be added to this table: with the compounds-only option, query,
     * Markush and reaction structures are refused. Safe to call from several threads at once.
     */
    public boolean acceptMolecule(Molecule mol) {
        return !options.isCompoundsOnly() || MoleculeUtils.isCompound(mol);
    }

    // ---------------------------------------
    // TableModel
    // ---------------------------------------

    @Override
    public int getRowCount() {
        return rows.size();
    }

    public int size() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        return columns.get(column).getName();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return getColumnClass(getColumnName(column));
    }

    /**
     * Class of the values of the named column; Object for an unknown name.
     */
    public Class<?> getColumnClass(String columnName) {
        final int index = findColumnIndex(columnName);
        if (index == -1) {
            return Object.class;
        }
        final ColumnDescriptor column = columns.get(index);
        return column.getType() == ColumnType.CALCULATED
                ? ColumnCalculator.findColumnCalculator(columnName).getRepresentedClass()
                : column.getType().getRepresentedClass();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        final String name = getColumnName(columnIndex);
        if (ROW_NUMBER_COLUMN.equals(name)) {
            return rowIndex + 1;
        }
        final StructureTableRow row = rows.get(rowIndex);
        return STRUCTURE_COLUMN.equals(name) ? row.getMolecule() : row.getValue(name);
    }

    /**
     * The structure and the data columns of an editable table can be edited. The row numbers and
     * the calculated values cannot.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        final ColumnDescriptor column = columns.get(columnIndex);
        return isEditable() && (STRUCTURE_COLUMN.equals(column.getName())
                || (!isFixedColumn(column.getName()) && column.getType() != ColumnType.CALCULATED));
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        setValueAt(value, rowIndex, columnIndex, true, null);
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex, Container dialogParent) {
        setValueAt(value, rowIndex, columnIndex, true, dialogParent);
    }

    /**
     * Sets a cell. A new structure is checked first: a structure the table does not accept is
     * refused with a warning, and a duplicate is added only if the user agrees. Undo and redo pass
     * false, which skips these questions and fires no change event.
     *
     * @param undoable true for a user change, which is reported as a {@code CellChangeEvent}
     * @param dialogParent parent of the warning dialogs
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex, boolean undoable, Container dialogParent) {
        final ColumnDescriptor column = columns.get(columnIndex);
        final Object oldValue = getValueAt(rowIndex, columnIndex);
        if (STRUCTURE_COLUMN.equals(column.getName())) {
            final Molecule mol = value != null ? (Molecule) value : new Molecule();
            if (undoable && !acceptMolecule(mol)) {
                DialogHandler.showWarningMessageDialog(dialogParent,
                        "This structure cannot be added.\n"
                                + "Query, Markush, and reaction features are not supported in this collection.",
                        "Illegal Structure");
                return;
            }
            final StructureTableRow newRow = rows.get(rowIndex).withMolecule(columns, mol);
            if (undoable && options.isDuplicateCheckEnabled() && isDuplicate(newRow, rowIndex)
                    && DialogHandler.showConfirmDialog(dialogParent,
                    "This structure is already contained in the collection.\nAdd duplicate structure?",
                    "Duplicate Structure", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                    != JOptionPane.YES_OPTION) {
                return;
            }
            rows.set(rowIndex, newRow);
            duplicates = null;
            fireTableRowsUpdated(rowIndex, rowIndex);
            if (undoable) {
                fire(new CellChangeEvent(this, rowIndex, columnIndex, oldValue, mol));
            }
            fireRowsChecked();
            updateHitColoring(rowIndex, rowIndex);
        } else if (!isFixedColumn(column.getName()) && column.getType() != ColumnType.CALCULATED) {
            final Object newValue = StructureTableRow.convert(value, column.getType());
            rows.get(rowIndex).setValue(column.getName(), newValue);
            fireTableCellUpdated(rowIndex, columnIndex);
            if (undoable) {
                fire(new CellChangeEvent(this, rowIndex, columnIndex, oldValue, newValue));
            }
        }
    }

    // ---------------------------------------
    // Structures
    // ---------------------------------------

    public StructureTableRow getRow(int index) {
        return rows.get(index);
    }

    /**
     * Returns the structure of the row itself, not a copy.
     */
    public Molecule getMolecule(int index) {
        return rows.get(index).getMolecule();
    }

    public List<Molecule> getMolecules() {
        return rows.stream().map(StructureTableRow::getMolecule).collect(Collectors.toList());
    }

    /**
     * Returns the structure as it is shown: a structure that does not match the Markush structure
     * comes with its non-hit coloring once that is known.
     */
    public Molecule getColoredMolecule(int index) {
        final Molecule colored = getHitColoringCache(index).getColoredCompound();
        return colored != null ? colored : getMolecule(index);
    }

    public void setMolecule(int index, Molecule mol, Container dialogParent) {
        setValueAt(mol, index, findColumnIndex(STRUCTURE_COLUMN), dialogParent);
    }

    /**
     * Replaces the structures of all rows, keeping their data values. The list must have one
     * structure for each row.
     */
    public void setMolecules(List<Molecule> molecules) {
        if (molecules.size() != rows.size()) {
            throw new IllegalArgumentException("Expected " + rows.size() + " structures, got " + molecules.size());
        }
        final List<StructureTableRow> oldRows = rows;
        final List<ColumnDescriptor> currentColumns = getColumns();
        rows = IntStream.range(0, molecules.size()).parallel()
                .mapToObj(i -> oldRows.get(i).withMolecule(currentColumns, molecules.get(i)))
                .collect(Collectors.toCollection(ArrayList::new));
        afterRowsReplaced(oldRows);
    }

    public void insertEmptyRow() {
        insertEmptyRow(rows.size());
    }

    public void insertEmptyRow(int index) {
        insertRows(index, ListUtils.of(new StructureTableRow(this, new Molecule(), ListUtils.of())));
    }

    /**
     * Inserts copies of the rows, so the caller keeps its own rows.
     */
    public void addRows(int index, List<StructureTableRow> newRows) {
        insertRows(index, newRows.stream().map(StructureTableRow::copy).collect(Collectors.toList()));
    }

    private void insertRows(int index, List<StructureTableRow> newRows) {
        if (newRows.isEmpty()) {
            return;
        }
        rows.addAll(index, newRows);
        duplicates = null;
        fireTableRowsInserted(index, index + newRows.size() - 1);
        // The event copies the inserted rows, so it is made after the insertion.
        fire(new RowsAddedEvent(this, index, newRows.size()));
        fireRowsChecked();
        updateHitColoring(index, index + newRows.size() - 1);
    }

    /**
     * Removes the rows at the given indices, which may come in any order.
     */
    public void removeRows(int[] indices) {
        final int[] sorted = Arrays.stream(indices).distinct().sorted().toArray();
        if (sorted.length == 0) {
            return;
        }
        // The event copies the rows to be removed, so it is made before the removal.
        final RowsDeletedEvent event = new RowsDeletedEvent(this, sorted);
        duplicates = null;
        // Each run of consecutive indices is removed in one step, from the last run back, so the
        // indices of the runs not yet removed stay valid.
        int end = sorted.length - 1;
        while (end >= 0) {
            int start = end;
            while (start > 0 && sorted[start - 1] == sorted[start] - 1) {
                start--;
            }
            rows.subList(sorted[start], sorted[end] + 1).clear();
            fireTableRowsDeleted(sorted[start], sorted[end]);
            end = start - 1;
        }
        fire(event);
        applyHitColoringToFragmentModel();
    }

    /**
     * Replaces all rows with copies of the given ones.
     */
    public void replaceRows(List<StructureTableRow> newRows) {
        final List<StructureTableRow> oldRows = rows;
        rows = newRows.stream().map(StructureTableRow::copy).collect(Collectors.toCollection(ArrayList::new));
        afterRowsReplaced(oldRows);
    }

    private void afterRowsReplaced(List<StructureTableRow> oldRows) {
        duplicates = null;
        fireTableDataChanged();
        // The event copies the new rows, so it is made after the replacement.
        fire(new RowsReplacedEvent(this, oldRows));
        fireRowsChecked();
        updateHitColoring(0, -1);
    }

    /**
     * Moves the row at each index {@code i} to {@code indexMapping.get(i)}.
     */
    public void reorderRows(IndexBiMap indexMapping) {
        if (indexMapping.isEmpty()) {
            return;
        }
        final List<StructureTableRow> newRows = new ArrayList<>(rows);
        for (int from = indexMapping.firstDiff(); from < indexMapping.size(); from++) {
            newRows.set(indexMapping.get(from), rows.get(from));
        }
        rows = newRows;
        duplicates = null;
        fireTableRowsUpdated(indexMapping.firstDiff(), indexMapping.size() - 1);
        fire(new RowsReorderedEvent(this, indexMapping));
        applyHitColoringToFragmentModel();
    }

    public StructureTableRow cloneRow(int index) {
        return rows.get(index).copy();
    }

    public List<StructureTableRow> cloneRows() {
        return rows.stream().map(StructureTableRow::copy).collect(Collectors.toList());
    }

    /**
     * Adds imported rows, and first the new columns whose values the rows already hold. An
     * initial import fills a new table, so it fires no undoable events.
     *
     * @param newColumns columns to add after the present ones
     * @param newRows rows built for this model and the new columns
     * @param replace true to replace the present rows, false to append
     * @param initial true for the initial import of a new table
     * @param cloneRows true to add copies of the rows
     */
    public void addAll(List<ColumnDescriptor> newColumns, List<StructureTableRow> newRows,
                       boolean replace, boolean initial, boolean cloneRows) {
        if (!newColumns.isEmpty()) {
            final int position = columns.size();
            final List<StructureTableColumn> added = new ArrayList<>();
            for (ColumnDescriptor column : newColumns) {
                final List<Object> values = createValues(column);
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).setValue(column.getName(), values.get(i));
                }
                added.add(new StructureTableColumn(column, values));
            }
            columns.addAll(newColumns);
            fireTableStructureChanged();
            if (!initial) {
                fire(new ColumnsAddedEvent(this, added, position));
            }
        }
        final List<StructureTableRow> rowsToAdd = cloneRows
                ? newRows.stream().map(StructureTableRow::copy).collect(Collectors.toList())
                : newRows;
        duplicates = null;
        if (replace) {
            final List<StructureTableRow> oldRows = rows;
            rows = new ArrayList<>(rowsToAdd);
            fireTableDataChanged();
            if (!initial) {
                fire(new RowsReplacedEvent(this, oldRows));
            }
            fireRowsChecked();
            updateHitColoring(0, -1);
        } else if (!rowsToAdd.isEmpty()) {
            final int index = rows.size();
            rows.addAll(rowsToAdd);
            fireTableRowsInserted(index, rows.size() - 1);
            if (!initial) {
                fire(new RowsAddedEvent(this, index, rowsToAdd.size()));
            }
            fireRowsChecked();
            updateHitColoring(index, -1);
        }
    }

    /**
     * Values of a new column for the present rows: calculated, or empty.
     */
    private List<Object> createValues(ColumnDescriptor column) {
        return rows.stream()
                .map(r -> column.getType() == ColumnType.CALCULATED
                        ? StructureTableRow.calculate(column.getName(), r.getMolecule())
                        : null)
                .collect(Collectors.toList());
    }

    /**
     * Copies of the selected structures, carrying their data values as properties.
     */
    public List<Molecule> exportSelectedRows() {
        return exportRows(getSelectedIndices(), c -> c.getType() != ColumnType.CALCULATED);
    }

    /**
     * Copies of all structures, carrying their data values as properties.
     */
    public List<Molecule> exportAllRows() {
        return exportRows(IntStream.range(0, rows.size()).boxed().collect(Collectors.toList()),
                c -> c.getType() != ColumnType.CALCULATED);
    }

    /**
     * Copies of the structures of the given rows. The values of the non-fixed columns that pass
     * the filter are set as properties; an empty value removes the property.
     */
    List<Molecule> exportRows(List<Integer> indices, Predicate<ColumnDescriptor> exportedColumns) {
        final List<ColumnDescriptor> exported = columns.stream()
                .filter(c -> !isFixedColumn(c.getName()))
                .filter(exportedColumns)
                .collect(Collectors.toList());
        final List<Molecule> molecules = new ArrayList<>();
        for (int index : indices) {
            final StructureTableRow row = rows.get(index);
            final Molecule mol = row.getMolecule().clone();
            for (ColumnDescriptor column : exported) {
                final Object value = row.getValue(column.getName());
                if (value == null) {
                    mol.setProperty(column.getName(), (String) null);
                } else {
                    mol.setPropertyObject(column.getName(), value);
                }
            }
            molecules.add(mol);
        }
        return molecules;
    }

    // ---------------------------------------
    // Duplicates
    // ---------------------------------------

    /**
     * Tells if another row holds the same structure. Empty structures are never duplicates.
     */
    public boolean hasDuplicates(int index) {
        if (duplicates == null) {
            duplicates = new boolean[rows.size()];
            final Map<Integer, List<Integer>> byHash = new HashMap<>();
            for (int i = 0; i < rows.size(); i++) {
                if (!rows.get(i).isEmpty()) {
                    byHash.computeIfAbsent(rows.get(i).getDuplicateHash(), h -> new ArrayList<>()).add(i);
                }
            }
            for (List<Integer> group : byHash.values()) {
                for (int i = 0; i < group.size(); i++) {
                    for (int j = i + 1; j < group.size(); j++) {
                        if (rows.get(group.get(i)).isDuplicateOf(rows.get(group.get(j)))) {
                            duplicates[group.get(i)] = true;
                            duplicates[group.get(j)] = true;
                        }
                    }
                }
            }
        }
        return duplicates[index];
    }

    private boolean isDuplicate(StructureTableRow row, int ignoredIndex) {
        return IntStream.range(0, rows.size())
                .anyMatch(i -> i != ignoredIndex && row.isDuplicateOf(rows.get(i)));
    }

    /**
     * Drops the rows that duplicate a row of the table or an earlier row of the list. With the
     * duplicate check disabled, the list is returned as it is.
     */
    public List<StructureTableRow> filterDuplicates(List<StructureTableRow> newRows) {
        if (!options.isDuplicateCheckEnabled()) {
            return newRows;
        }
        final Map<Integer, List<StructureTableRow>> byHash = new HashMap<>();
        rows.stream().filter(r -> !r.isEmpty())
                .forEach(r -> byHash.computeIfAbsent(r.getDuplicateHash(), h -> new ArrayList<>()).add(r));
        final List<StructureTableRow> result = new ArrayList<>();
        for (StructureTableRow row : newRows) {
            if (!row.isEmpty()) {
                final List<StructureTableRow> sameHash = byHash.computeIfAbsent(row.getDuplicateHash(), h -> new ArrayList<>());
                if (sameHash.stream().anyMatch(row::isDuplicateOf)) {
                    continue;
                }
                sameHash.add(row);
            }
            result.add(row);
        }
        return result;
    }

    // ---------------------------------------
    // Columns
    // ---------------------------------------

    /**
     * All columns, the fixed ones first.
     */
    public List<ColumnDescriptor> getColumns() {
        return ListUtils.copyOf(columns);
    }

    public List<ColumnDescriptor> getNonFixedColumns() {
        return ListUtils.copyOf(columns.stream().filter(c -> !isFixedColumn(c.getName())).collect(Collectors.toList()));
    }

    /**
     * The row number and the structure columns are fixed: always present and never shown as a
     * structure's display id.
     */
    public boolean isFixedColumn(String columnName) {
        return ROW_NUMBER_COLUMN.equals(columnName) || STRUCTURE_COLUMN.equals(columnName);
    }

    /**
     * Fixed and calculated columns belong to the table and cannot be renamed or deleted.
     */
    public boolean isDefaultColumn(String columnName) {
        final int index = findColumnIndex(columnName);
        return isFixedColumn(columnName) || (index != -1 && columns.get(index).getType() == ColumnType.CALCULATED);
    }

    private int findColumnIndex(String columnName) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds an empty column after the present ones.
     */
    public void addColumn(String name, ColumnType type) {
        addColumnsWithValues(ListUtils.of(new StructureTableColumn(new ColumnDescriptor(name, type))), columns.size());
    }

    /**
     * Inserts the columns from the given position. A column without values is filled with
     * calculated or empty values.
     */
    public void addColumnsWithValues(List<StructureTableColumn> newColumns, int position) {
        for (int k = 0; k < newColumns.size(); k++) {
            final StructureTableColumn column = newColumns.get(k);
            final ColumnDescriptor descriptor = column.getDescriptor();
            final List<Object> values = column.isEmpty() ? createValues(descriptor) : column.getClonedValues();
            columns.add(position + k, descriptor);
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).setValue(descriptor.getName(), i < values.size() ? values.get(i) : null);
            }
        }
        fireTableStructureChanged();
        fire(new ColumnsAddedEvent(this, newColumns, position));
    }

    public void removeColumn(int index) {
        removeColumns(index, index + 1);
    }

    /**
     * Removes the columns from {@code from} to {@code to}, exclusive. The fixed columns cannot be
     * removed.
     */
    public void removeColumns(int from, int to) {
        if (from < 2 || to > columns.size() || from >= to) {
            throw new IllegalArgumentException("Invalid column range: " + from + " - " + to);
        }
        final List<StructureTableColumn> removed = new ArrayList<>();
        for (ColumnDescriptor descriptor : columns.subList(from, to)) {
            final List<Object> values = new ArrayList<>();
            for (StructureTableRow row : rows) {
                values.add(row.getValue(descriptor.getName()));
                row.removeValue(descriptor.getName());
            }
            removed.add(new StructureTableColumn(descriptor, values));
            if (descriptor.getName().equals(displayIdColumnName)) {
                displayIdColumnName = null;
            }
        }
        columns.subList(from, to).clear();
        fireTableStructureChanged();
        fire(new ColumnsRemovedEvent(this, removed, from));
    }

    public void renameColumn(String from, String to) {
        final int index = findColumnIndex(from);
        if (index == -1 || from.equals(to)) {
            return;
        }
        columns.set(index, new ColumnDescriptor(to, columns.get(index).getType()));
        rows.forEach(r -> r.renameValue(from, to));
        if (from.equals(displayIdColumnName)) {
            displayIdColumnName = to;
        }
        fireTableStructureChanged();
        fire(new ColumnRenamedEvent(this, from, to));
    }

    /**
     * Puts the columns into the order of the names. Columns the list does not name keep their
     * order after the named ones. Nothing is fired if the order stays the same.
     */
    public void reorderColumns(List<String> columnNames) {
        final List<ColumnDescriptor> newColumns = new ArrayList<>();
        for (String name : columnNames) {
            final int index = findColumnIndex(name);
            if (index != -1 && !newColumns.contains(columns.get(index))) {
                newColumns.add(columns.get(index));
            }
        }
        columns.stream().filter(c -> !newColumns.contains(c)).forEachOrdered(newColumns::add);
        if (newColumns.equals(columns)) {
            return;
        }
        final List<String> oldNames = getColumnNames();
        columns = newColumns;
        fireTableStructureChanged();
        fire(new ColumnsReorderedEvent(this, oldNames, getColumnNames()));
    }

    private List<String> getColumnNames() {
        return columns.stream().map(ColumnDescriptor::getName).collect(Collectors.toList());
    }

    /**
     * The column whose value is shown as the id of each structure in list views.
     */
    public Optional<String> getDisplayIdColumnName() {
        return Optional.ofNullable(displayIdColumnName);
    }

    /**
     * @param columnName the column to show as id, or null for none
     */
    public void setDisplayIdColumnName(String columnName) {
        displayIdColumnName = columnName;
        if (!rows.isEmpty()) {
            fireTableRowsUpdated(0, rows.size() - 1);
        }
    }

    public Optional<String> getDisplayId(int index) {
        return getDisplayIdColumnName()
                .map(name -> rows.get(index).getValue(name))
                .map(Object::toString);
    }

    // ---------------------------------------
    // References
    // ---------------------------------------

    public String getReference(int index) {
        return DocumentReferenceUtils.getReferenceProperty(getMolecule(index));
    }

    public void linkReference(int index, String reference) {
        // The event reads the current reference, so it is made before the new one is set.
        final ReferenceChangeEvent event = new ReferenceChangeEvent(this, index, reference);
        DocumentReferenceUtils.setReferenceProperty(getMolecule(index), reference);
        fireTableRowsUpdated(index, index);
        fire(event);
    }

    // ---------------------------------------
    // Selection
    // ---------------------------------------

    /**
     * The selection shared by all views of this model, in model indices.
     */
    public ListSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        selectionModel.addListSelectionListener(listener);
    }

    public void removeListSelectionListener(ListSelectionListener listener) {
        selectionModel.removeListSelectionListener(listener);
    }

    /**
     * The selected row indices in ascending order.
     */
    public List<Integer> getSelectedIndices() {
        if (selectionModel.isSelectionEmpty()) {
            return new ArrayList<>();
        }
        return IntStream.rangeClosed(selectionModel.getMinSelectionIndex(), selectionModel.getMaxSelectionIndex())
                .filter(i -> i < rows.size() && selectionModel.isSelectedIndex(i))
                .boxed()
                .collect(Collectors.toList());
    }

    public void setSelectedIndices(List<Integer> indices) {
        selectionModel.setValueIsAdjusting(true);
        try {
            selectionModel.clearSelection();
            indices.forEach(i -> selectionModel.addSelectionInterval(i, i));
        } finally {
            selectionModel.setValueIsAdjusting(false);
        }
    }

    public int getSelectedCount() {
        return getSelectedIndices().size();
    }

    // ---------------------------------------
    // Listeners
    // ---------------------------------------

    public void addListener(StructureTableModelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StructureTableModelListener listener) {
        listeners.remove(listener);
    }

    private void fire(StructureTableModelEvent event) {
        listeners.forEach(l -> l.modelChanged(event));
    }

    private void fireRowsChecked() {
        if (isCheckerEnabled()) {
            fire(new StructureTableRowCheckedEvent(this));
        }
    }

    // ---------------------------------------
    // Validation and hit coloring
    // ---------------------------------------

    private void onFragmentModelChange(FragmentModelEvent event) {
        // Changes of the Markush structure and of the current claim change what matches.
        if (event instanceof FragmentModelChangeEvent) {
            updateValidation();
        }
    }

    public void unregisterFragmentModelListener() {
        if (fragmentModel != null) {
            fragmentModel.removeListener(fragmentModelListener);
        }
    }

    /**
     * Validates all structures again against the current claim. It runs in the background.
     */
    public void updateValidation() {
        updateHitColoring(0, -1);
    }

    private void updateHitColoring(int first, int last) {
        if (fragmentModel != null) {
            hitColoringController.updateHitColoring(this, first, last);
        }
    }

    /**
     * Colors the hits of the selected structures on the Markush structure. Known validation
     * results are kept; missing ones are computed.
     */
    public void applyHitColoringToFragmentModel() {
        // An empty range clears no result and only starts the coloring again.
        updateHitColoring(rows.size(), rows.size());
    }

    /**
     * True while some structure of a validating table has no result yet.
     */
    public boolean isValidationInProgress() {
        if (fragmentModel == null || HitColoringController.getCommonOptions().getValidationMode()
                == HitColoringOptions.ValidationMode.NO_VALIDATION) {
            return false;
        }
        return rows.stream().map(StructureTableRow::getHitColoringCache)
                .anyMatch(c -> c.getValidationStatus() == StructureValidationStatus.UNKNOWN && !c.isError());
    }

    public int getValidStructureCount() {
        return (int) rows.stream()
                .filter(r -> r.getHitColoringCache().getValidationStatus() == StructureValidationStatus.VALID)
                .count();
    }

    public StructureValidationStatus getValidationStatus(int index) {
        return getHitColoringCache(index).getValidationStatus();
    }

    public HitColoringCache getHitColoringCache(int index) {
        return rows.get(index).getHitColoringCache();
    }

    public void setHitColoringCaches(List<HitColoringCacheUpdate> updates) {
        if (updates.isEmpty()) {
            return;
        }
        updates.forEach(u -> rows.get(u.getIndex()).setHitColoringCache(u.getCache()));
        final List<Integer> indices = updates.stream().map(HitColoringCacheUpdate::getIndex).collect(Collectors.toList());
        fireTableRowsUpdated(indices.stream().min(Integer::compare).get(), indices.stream().max(Integer::compare).get());
        fire(new StructureTableRowHitColoringEvent(this, indices));
    }

    /**
     * Forgets the validation results of the rows from {@code first} to {@code last}, inclusive;
     * a {@code last} of -1 means the last row.
     */
    public void clearHitColoringCaches(int first, int last) {
        final int end = last == -1 ? rows.size() - 1 : Math.min(last, rows.size() - 1);
        if (first > end) {
            return;
        }
        final List<Integer> indices = new ArrayList<>();
        for (int i = first; i <= end; i++) {
            rows.get(i).setHitColoringCache(HitColoringCache.EMPTY);
            indices.add(i);
        }
        fireTableRowsUpdated(first, end);
        fire(new StructureTableRowHitColoringEvent(this, indices));
    }

    /**
     * A validation result computed in the background for one row.
     */
    public static class HitColoringCacheUpdate {
        private final int index;
        private final HitColoringCache cache;

        public HitColoringCacheUpdate(int index, HitColoringCache cache) {
            this.index = index;
            this.cache = cache;
        }

        public int getIndex() {
            return index;
        }

        public HitColoringCache getCache() {
            return cache;
        }
    }
}

/*
 * Displays and edits the rows of a StructureTableModel as a Swing table of molecule structures and
 * their calculated properties, such as formula, mass, logP and H-bond counts. Every call into the
 * model converts view rows and columns to model indices, because sorting can make the two orders
 * differ. The first two view columns stay fixed and unsortable, and a third sort click clears the
 * sort. Mouse and key adapters, row and header popups, and drag-and-drop or clipboard transfer all
 * lead back to shared helpers such as openStructure, addNewRow and deleteSelectedRows. The model's
 * isEditable flag decides which of these actions are offered.
 */
package com.beldetia.markush.gui.structures.view;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.common.model.ConvertedListSelectionModel;
import com.beldetia.markush.gui.common.view.ExtendedMouseAdapter;
import com.beldetia.markush.gui.common.view.StructureEditorDialog;
import com.beldetia.markush.gui.common.view.multiline.MultilineStringCellRenderer;
import com.beldetia.markush.gui.common.view.table.TableColumnResizer;
import com.beldetia.markush.gui.common.view.table.TableHeaderRenderer;
import com.beldetia.markush.gui.common.view.table.TableRowHeaderRenderer;
import com.beldetia.markush.gui.common.view.table.TableRowResizer;
import com.beldetia.markush.gui.datatransfer.StructureListEditorComponent;
import com.beldetia.markush.gui.datatransfer.StructureListTransferHandler;
import com.beldetia.markush.gui.datatransfer.TransferHandlerUtil;
import com.beldetia.markush.gui.document.ReferenceLinkingSupport;
import com.beldetia.markush.gui.document.ReferenceProviderService;
import com.beldetia.markush.gui.hitcoloring.HitColoringUtils;
import com.beldetia.markush.gui.structures.model.ColumnCalculator;
import com.beldetia.markush.gui.structures.model.StructureTableModel;
import com.beldetia.markush.gui.structures.model.StructureTableModelUtils;
import com.beldetia.markush.gui.util.DialogHandler;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class StructureTableView extends JTable implements StructureListEditorComponent {

    /**
     * Structure cells are drawn at this height. Structure columns then get 1.5 times it, 180
     * pixels, unless their header label is wider.
     */
    private final static int DEFAULT_ROW_HEIGHT = 120;

    /**
     * Shared by Float and Double columns. Fractions are trimmed to at most four digits, so 3.14159
     * shows as "3.1416".
     */
    private static final TableCellRenderer doubleRenderer = new NumberRenderer("0.####", SwingConstants.RIGHT);
    /**
     * Used for the H-donor and H-acceptor columns, which are rounded to whole numbers and centred.
     */
    private static final TableCellRenderer calculatedIntegerRenderer = new NumberRenderer("0", SwingConstants.CENTER);
    /**
     * Used for the mass and logP columns, which always show two decimals, so 3.14159 shows as
     * "3.14".
     */
    private static final TableCellRenderer calculatedDoubleRenderer = new NumberRenderer("0.00", SwingConstants.CENTER);
    private static final TableCellRenderer formulaRenderer = new FormulaRenderer();

    private static final TableCellRenderer multilineStringRenderer = new MultilineStringCellRenderer(2);

    private static final TableRowHeaderRenderer rowHeaderRenderer = new TableRowHeaderRenderer();

    /**
     * Passed to ReferenceProviderService when a reference is linked. It reads the table's current
     * selection to pick the target row.
     */
    private final ReferenceLinkingSupport refLinkingSupport;

    /**
     * Hold the active resizers so setResizable can detach them. A null value means resizing in
     * that direction is off.
     */
    private MouseInputAdapter rowResizer = null;
    private MouseInputAdapter columnResizer = null;
    private Container dialogParent = null;

    /**
     * These record a column drag in the header. fromColumn keeps the index where the first move of
     * the drag began and toColumn keeps the latest target; -1 means no drag is in progress.
     * mouseReleased0 reads both and then resets them.
     */
    private int fromColumn = -1;
    private int toColumn = -1;

    /**
     * Broken links are shown only when a reference provider is defined.
     */
    public StructureTableView(StructureTableModel tableModel) {
        this(tableModel, ReferenceProviderService.isDefined());
    }

    public StructureTableView(StructureTableModel tableModel, boolean showBrokenLinks) {
        super(tableModel);
        // Replaces the selection model that JTable created with one built on the model's own
        // selection model. View and model rows are translated through the two conversion methods,
        // so selection stays correct while the table is sorted.
        this.refLinkingSupport = new ReferenceLinkingSupportImpl();

        // Overwrite selectionModel created by superclass
        ConvertedListSelectionModel selModel = new ConvertedListSelectionModel(
                tableModel.getSelectionModel(), this::convertRowIndexToView, this::convertRowIndexToModel);
        setSelectionModel(selModel);
        // The listener is attached to the new model because the one the superclass created is no
        // longer in use.
        selModel.addListSelectionListener(StructureTableView.this::onSelectionChange);

        // Add drag&drop support
        setTransferHandler(new StructureListTransferHandler());
        // Drops are placed between rows rather than onto cells, which fits the row-insert handling
        // in convertToModelIndex.
        setDropMode(DropMode.INSERT_ROWS);
        setDragEnabled(true);
        MouseAdapter ma = new MouseAdapterImpl();
        addMouseListener(ma);
        addKeyListener(new KeyAdapterImpl());

        // In editable mode the table fills the whole viewport, so clicks and drops on the empty
        // area below the last row still reach the table.
        if (getModel().isEditable()) {
            setFillsViewportHeight(true);
        }

        // The header gets the mouse adapter only when column changes are allowed. Without it there
        // is no column popup, no saving of the column order and no restoring of the fixed columns.
        if (getModel().isColumnChangeEnabled()) {
            getTableHeader().setReorderingAllowed(true);
            getTableHeader().addMouseListener(ma);
        } else {
            getTableHeader().setReorderingAllowed(false);
        }

        setRowHeight(DEFAULT_ROW_HEIGHT);
        setResizable(true, true);
        // Auto-resize is off, so the preferred widths set in initColumnWidth are applied as given
        // and wide tables scroll horizontally.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Column widths depend on the row height, so this runs after setRowHeight.
        initColumns();

        setDefaultRenderer(Molecule.class, new StructureTableCellRenderer(tableModel, showBrokenLinks));
        setDefaultEditor(Molecule.class, new StructureTableCellEditor(getModel(), showBrokenLinks));
        setDefaultRenderer(String.class, multilineStringRenderer);
        setDefaultRenderer(Float.class, doubleRenderer);
        setDefaultRenderer(Double.class, doubleRenderer);

        getTableHeader().setDefaultRenderer(new TableHeaderRenderer(this));

        initRowSorter();
        initColumnListener();

        setSelectionBackground(HitColoringUtils.SELECTED_DEFAULT_BACKGROUND);
        setSelectionForeground(Color.BLACK);
    }

    /**
     * Skips events that are still adjusting, so a drag-selection scrolls only once, at its end. It
     * scrolls only when the lead row is actually selected.
     */
    private void onSelectionChange(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            int leadIndex = getSelectionModel().getLeadSelectionIndex();
            if (getSelectionModel().isSelectedIndex(leadIndex)) {
                scrollRowToVisible(leadIndex);
            }
        }
    }

    /**
     * The target rectangle takes the current horizontal position and width of the visible area.
     * Only vertical scrolling happens, and the horizontal scroll position is kept.
     */
    void scrollRowToVisible(int row) {
        Rectangle cellRect = getCellRect(row, 0, false);
        Rectangle visibleRect = getVisibleRect();
        cellRect.x = visibleRect.x;
        cellRect.width = visibleRect.width;
        scrollRectToVisible(cellRect);
    }

    private void initColumnListener() {
        getColumnModel().addColumnModelListener(new TableColumnModelListener() {

            @Override
            public void columnAdded(final TableColumnModelEvent event) {
            }

            @Override
            public void columnMarginChanged(final ChangeEvent event) {
            }

            // The from-index is captured only on the first event of a drag, while the to-index
            // follows each move. Dragging column 2 through 1 to 0 therefore records from 2 to 0.
            @Override
            public void columnMoved(final TableColumnModelEvent e) {
                if (fromColumn == -1) {
                    fromColumn = e.getFromIndex();
                }
                toColumn = e.getToIndex();
            }

            @Override
            public void columnRemoved(final TableColumnModelEvent event) {
            }

            @Override
            public void columnSelectionChanged(final ListSelectionEvent event) {
            }

        });
    }

    /**
     * A HEADER_ROW event means the column structure changed and JTable rebuilt its columns, so
     * renderers and widths must be applied again.
     */
    @Override
    public void tableChanged(final TableModelEvent e) {
        super.tableChanged(e);
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            initColumns();
        }

        // Inserts and deletes can change the number of digits in the row count, for example 99 to
        // 100, so the "#" column width is recalculated.
        if (e.getType() == TableModelEvent.INSERT || e.getType() == TableModelEvent.DELETE) {
            updateRowIdColumnWidth();
        }
    }

    /**
     * Any selected row is scrolled back into view after each re-sort. The first two model columns
     * can never be sorted.
     */
    private void initRowSorter() {
        CustomRowSorter sorter = new CustomRowSorter();
        sorter.addRowSorterListener(e -> scrollRowToVisible(getSelectedRow()));

        sorter.setSortable(0, false);
        sorter.setSortable(1, false);
        setRowSorter(sorter);
    }

    /**
     * The sorter is replaced whenever a column is added so that the new sorter covers the new
     * column count. Existing sort keys are lost in the process.
     */
    @Override
    public void columnAdded(TableColumnModelEvent e) {
        super.columnAdded(e);
        initRowSorter();
    }

    /**
     * The view lookup runs later on the event thread, after the sorter has processed the insert,
     * so the converted index points at the new row. The last model row is treated as the inserted
     * one; it is then selected, scrolled to and opened in the structure editor.
     */
    public void addNewRow() {
        getModel().insertEmptyRow();

        SwingUtilities.invokeLater(() -> {
            int index = convertRowIndexToView(getModel().getRowCount() - 1);
            scrollRowToVisible(index);
            getSelectionModel().setSelectionInterval(index, index);
            openStructure(index);
        });
    }

    /**
     * View rows are converted to model rows before removal because the view indices are stale
     * afterwards. The view position of the first selected row is reselected if it still exists.
     * For example, deleting view rows 3 and 4 of 10 leaves 8 rows and selects view row 3.
     */
    public void deleteSelectedRows() {
        int[] selectedRows = getSelectedRows();

        if (selectedRows.length > 0) {
            int firstSelection = selectedRows[0];
            int[] modelRowIndices = new int[selectedRows.length];
            for (int i = 0; i < selectedRows.length; i++) {
                modelRowIndices[i] = convertRowIndexToModel(selectedRows[i]);
            }

            getModel().removeRows(modelRowIndices);
            clearSelection();
            if (getRowCount() > firstSelection) {
                getSelectionModel().setSelectionInterval(firstSelection, firstSelection);
            }

        }

    }

    @Override
    public StructureTableModel getModel() {
        return (StructureTableModel) super.getModel();
    }

    /**
     * Writes the current view column order, as identifiers, back into the model. It is called
     * after a header drag ends in editable mode.
     */
    public void saveColumnOrderToModel() {
        getModel().reorderColumns(getColumnNames());
    }

    private List<String> getColumnNames() {
        List<String> colNames = new ArrayList<>();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            colNames.add(columnModel.getColumn(i).getIdentifier().toString());
        }
        return colNames;
    }


    @Override
    public String getContextKey() {
        return getModel().getContextKey();
    }

    /**
     * The "#" column always uses the row-header renderer, whatever its column class.
     */
    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        if (convertColumnIndexToModel(column) == getModel().findColumn("#")) {
            return rowHeaderRenderer;
        } else {
            return super.getCellRenderer(row, column);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return this.getModel().isCellEditable(
                this.convertRowIndexToModel(rowIndex), this.convertColumnIndexToModel(columnIndex));
    }

    /**
     * Turning a direction off removes that resizer's mouse and motion listeners and clears the
     * field. Turning it on only creates the resizer if none exists yet.
     */
    private void setResizable(boolean row, boolean column) {

        if (row) {
            if (rowResizer == null) {
                rowResizer = new TableRowResizer(this);
            }
        } else {
            if (rowResizer != null) {
                removeMouseListener(rowResizer);
                removeMouseMotionListener(rowResizer);
                rowResizer = null;
            }
        }

        if (column) {
            if (columnResizer == null) {
                columnResizer = new TableColumnResizer(this);
            }
        } else {
            if (columnResizer != null) {
                removeMouseListener(columnResizer);
                removeMouseMotionListener(columnResizer);
                columnResizer = null;
            }
        }
    }

    private void initColumns() {
        Enumeration<TableColumn> columns = getColumnModel().getColumns();

        while (columns.hasMoreElements()) {
            TableColumn column = columns.nextElement();

            initColumnRenderer(column);
            initColumnWidth(column);
        }
    }

    /**
     * Columns are matched by identifier against the calculators' default names. Any other column
     * keeps the renderer for its class.
     */
    private void initColumnRenderer(TableColumn column) {
        String colName = column.getIdentifier().toString();

        if (ColumnCalculator.FORMULA_CALCULATOR.getDefaultColumnName().equals(colName)) {
            column.setCellRenderer(formulaRenderer);
        } else if (ColumnCalculator.MASS_CALCULATOR.getDefaultColumnName().equals(colName)
                || ColumnCalculator.LOGP_CALCULATOR.getDefaultColumnName().equals(colName)) {
            column.setCellRenderer(calculatedDoubleRenderer);
        } else if (ColumnCalculator.H_DONOR_CALCULATOR.getDefaultColumnName().equals(colName)
                || ColumnCalculator.H_ACCEPTOR_CALCULATOR.getDefaultColumnName().equals(colName)) {
            column.setCellRenderer(calculatedIntegerRenderer);
        }
    }

    /**
     * Fixed widths are set for known calculated and text columns. Any other column gets its header
     * label width.
     */
    private void initColumnWidth(TableColumn column) {
        String colName = column.getIdentifier().toString();

        if ("#".equals(colName)) {
            updateRowIdColumnWidth();
        } else if (Molecule.class.equals(getModel().getColumnClass(colName))) {

            // Structure column.
            int rowHeightWidth = (int) (getRowHeight() * 1.5);
            int labelWidth = getPreferredColumnWidth(colName);
            column.setPreferredWidth(Math.max(rowHeightWidth, labelWidth));
        } else if (ColumnCalculator.FORMULA_CALCULATOR.getDefaultColumnName().equals(colName)) {
            column.setPreferredWidth(100);
        } else if (ColumnCalculator.MASS_CALCULATOR.getDefaultColumnName().equals(colName)
                || ColumnCalculator.H_DONOR_CALCULATOR.getDefaultColumnName().equals(colName)
                || ColumnCalculator.H_ACCEPTOR_CALCULATOR.getDefaultColumnName().equals(colName)
                || ColumnCalculator.LOGP_CALCULATOR.getDefaultColumnName().equals(colName)) {
            column.setPreferredWidth(80);
        } else if (ColumnCalculator.NAME_CALCULATOR.getDefaultColumnName().equals(colName)
                || ColumnCalculator.IUPAC_NAME_CALCULATOR.getDefaultColumnName().equals(colName)
                || "Original name".equals(colName)) {
            column.setPreferredWidth(200);
        } else if (ColumnCalculator.SMILES_CALCULATOR.getDefaultColumnName().equals(colName)) {
            column.setPreferredWidth(200);
        } else if ("Source".equals(colName)) {
            column.setPreferredWidth(100);
        } else {
            column.setPreferredWidth(getPreferredColumnWidth(colName));
        }
    }

    private void updateRowIdColumnWidth() {
        // The width is derived from the row count as text, so 1000 rows reserve room for four
        // digits plus padding. View column 0 is taken to be the "#" column and cannot be resized
        // by the user.
        final int width = getPreferredColumnWidth(String.valueOf(dataModel.getRowCount()));
        TableColumn column = getColumnModel().getColumn(0);

        column.setPreferredWidth(width);
        column.setResizable(false);
    }

    private static int getPreferredColumnWidth(String text) {
        // This is the preferred width of a JLabel showing the text, plus a 15-pixel margin.
        return new JLabel(text).getPreferredSize().width + 15;
    }

    @Override
    public void changeSelection(int row, int column, boolean toggle, boolean extend) {

        // Cursors are compared by identity. While a resize cursor is shown, a press or drag on a
        // border is meant for resizing, so the selection is left unchanged.
        if ((getCursor() == TableColumnResizer.RESIZE_CURSOR)
                || (getCursor() == TableRowResizer.RESIZE_CURSOR)) {
            // On resizer drag or movement
        } else {
            super.changeSelection(row, column, toggle, extend);
        }
    }

    public void exportStructures() {
        exportStructures(null);
    }

    /**
     * A null list is forwarded as is to the export utility.
     */
    public void exportStructures(List<String> columnNames) {
        StructureTableModelUtils.exportToFile(getModel(), columnNames, dialogParent);
    }

    public void setDialogParent(JComponent dialogParent) {
        this.dialogParent = dialogParent;
    }

    @Override
    public Container getDialogParent() {
        return dialogParent;
    }

    @Override
    public StructureTableModel getTableModel() {
        return getModel();
    }

    /**
     * Drag reordering needs model order to match view order, so it is allowed only for editable,
     * unsorted tables.
     */
    @Override
    public boolean isReorderSupported() {
        return getModel().isEditable() &&
                getRowSorter().getSortKeys().isEmpty();
    }

    @Override
    public boolean isDropLocationVisibleWhenNotReordering() {
        return false; // not supported
    }

    /**
     * Selected view rows are returned as model indices, in view order.
     */
    @Override
    public List<Integer> getIndicesToReorder() {
        return Arrays.stream(getSelectedRows()).
                map(this::convertRowIndexToModel).
                boxed().
                collect(Collectors.toList());
    }

    @Override
    public int convertToModelIndex(TransferHandler.DropLocation location) {
        if (location instanceof JTable.DropLocation) {
            int row = ((JTable.DropLocation) location).getRow();
            // A drop row equal to the view row count means after the last row and maps to the
            // model row count, which appends. Any other drop location type is rejected.
            return row == getRowCount() ? getModel().getRowCount() : convertRowIndexToModel(row);
        }
        throw new IllegalArgumentException();
    }

    /**
     * The model is updated through its four-argument setter, which also receives the dialog
     * parent.
     */
    @Override
    public void setValueAt(Object aValue, int row, int column) {
        getModel().setValueAt(aValue,
                convertRowIndexToModel(row),
                convertColumnIndexToModel(column),
                dialogParent);
    }

    private int getStructureColumnIndex() {
        return getModel().findColumn("Structure");
    }

    /**
     * Editable tables start the cell editor with the internal edit event. Read-only tables open
     * the structure in a view-only dialog instead.
     */
    public void openStructure(int rowIndex) {
        int columnIndex = getStructureColumnIndex();
        if (getModel().isEditable()) {
            editCellAt(rowIndex, columnIndex, StructureTableCellEditor.INTERNAL_EDIT_EVENT);
        } else {
            // The model is addressed by model row, not by the (possibly sorted) view row
            int modelRowIndex = rowIndex >= 0 ? convertRowIndexToModel(rowIndex) : rowIndex;
            Molecule structure = (Molecule) getModel().getValueAt(modelRowIndex, columnIndex);
            StructureEditorDialog.viewStructure("View Structure", structure);
        }
    }

    private static class NumberRenderer extends DefaultTableCellRenderer {
        private final NumberFormat formatter;

        /**
         * English symbols keep the decimal separator as a dot in every locale.
         */
        NumberRenderer(String pattern, int horizontalAlignment) {
            formatter = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.ENGLISH));
            this.setHorizontalAlignment(horizontalAlignment);
        }

        /**
         * Null clears the cell and NaN shows "N/A". Any other value must be a Number, or the cast
         * fails.
         */
        @Override
        protected void setValue(Object value) {
            if (value == null) {
                setText(null);
            } else {
                setText(Double.isNaN(((Number) value).doubleValue()) ?
                        "N/A" :
                        formatter.format(value));
            }
        }
    }

    private static class FormulaRenderer extends DefaultTableCellRenderer {
        FormulaRenderer() {
            this.setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        protected void setValue(Object value) {
            setText(value != null ? formatFormula(value.toString()) : "");
        }

        /**
         * Each run of digits becomes an HTML subscript, so "C6H12O6" renders with subscripted 6,
         * 12 and 6.
         */
        private static String formatFormula(String s) {
            return String.format("<html>%s</html>",
                    s.replaceAll("([0-9]+)", "<sub>$1</sub>"));
        }
    }

    /**
     * Sorting cycles through ascending, descending and unsorted. The third click clears the keys
     * when the column is already the primary key in descending order.
     */
    private class CustomRowSorter extends TableRowSorter<TableModel> {

        CustomRowSorter() {
            super(StructureTableView.this.getModel());
        }

        @Override
        public void toggleSortOrder(int column) {
            List<? extends SortKey> sortKeys = getSortKeys();
            if (sortKeys.size() > 0) {
                if (sortKeys.get(0).getColumn() == column
                        && sortKeys.get(0).getSortOrder() == SortOrder.DESCENDING) {
                    setSortKeys(null);
                    return;
                }
            }

            super.toggleSortOrder(column);
        }

    }

    private class MouseAdapterImpl extends ExtendedMouseAdapter {

        /**
         * Only read-only tables open the viewer on a double click in the structure column.
         * Editable tables leave double clicks to the cell editor.
         */
        @Override
        public void mouseDoubleLeftClicked(final MouseEvent e) {
            if (!getModel().isEditable()) {
                if (convertColumnIndexToModel(columnAtPoint(e.getPoint())) == getStructureColumnIndex()) {
                    openStructure(getSelectedRow());
                    e.consume();
                }
            }
        }

        @Override
        public void mouseReleased0(final MouseEvent e) {
            // If an editable table's drag started at or landed on view column 0 or 1, the column
            // is moved back. This keeps those two columns in place.
            if (getModel().isEditable() && fromColumn != -1
                    && (fromColumn == 0 || fromColumn == 1
                    || toColumn == 0 || toColumn == 1)) {
                moveColumn(toColumn, fromColumn);
            }

            fromColumn = -1;
            toColumn = -1;

            // The order is saved only when the release came from the header, which is where
            // columns are dragged.
            if (getModel().isEditable() && e.getSource() instanceof JTableHeader) {
                saveColumnOrderToModel();
            }
        }

        @Override
        public void mousePopupTriggered(MouseEvent e) {
            if (e.getSource() instanceof StructureTableView) {
                // Create popup for rows
                int rowAtPoint = rowAtPoint(e.getPoint());
                if (rowAtPoint < 0) {
                    return;
                }
                if (!ArrayUtils.contains(getSelectedRows(), rowAtPoint)) {
                    selectionModel.setSelectionInterval(rowAtPoint, rowAtPoint);
                }
                new RowContextPopup(rowAtPoint).show((JTable) e.getSource(), e.getX(), e.getY());
            } else if (e.getSource() instanceof JTableHeader && getModel().isEditable()) {
                // Create popup for column header
                new TableHeaderPopup(e).show((JTableHeader) e.getSource(), e.getX(), e.getY());
            }
        }
    }

    private class KeyAdapterImpl extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent ev) {
            // Consumed key events are not passed on to the table's own key bindings. Each case
            // below takes over or blocks the default handling.
            switch (ev.getKeyCode()) {
                case KeyEvent.VK_ESCAPE:
                    if (!isEditing()) {
                        clearSelection();
                        ev.consume();
                    }
                    break;
                case KeyEvent.VK_X:
                    // Ctrl+X is swallowed without doing anything, so cutting rows from the table
                    // is not possible.
                    if (ev.isControlDown()) {
                        ev.consume();
                    }
                    break;
                // F2 on the structure column opens the structure editor or viewer. It is not
                // handled as a plain cell edit.
                case KeyEvent.VK_F2:
                    if (!isEditing() &&
                            convertColumnIndexToModel(getSelectedColumn()) == getStructureColumnIndex()) {
                        openStructure(getSelectedRow());
                        ev.consume();
                    }
                    break;
                case KeyEvent.VK_DELETE:
                    if (!isEditing() && getModel().isEditable()) {
                        deleteSelectedRows();
                        ev.consume();
                    } else if (ev.isShiftDown()) {
                        ev.consume();
                    }
                    break;
                case KeyEvent.VK_INSERT:
                    if (!isEditing() && getModel().isEditable() && ev.isAltDown()) {
                        addNewRow();
                    }
                    // Insert is consumed even when no row is added.
                    ev.consume();
                    break;
                default:
                    break;
            }
        }
    }

    private class TableHeaderPopup extends JPopupMenu {
        TableHeaderPopup(MouseEvent mouseEvent) {
            JMenuItem renameColumn = new JMenuItem("Rename Column...");
            JMenuItem removeColumn = new JMenuItem("Delete Column");

            add(renameColumn);
            add(removeColumn);

            int viewColIndex = getTableHeader().columnAtPoint(mouseEvent.getPoint());
            final int modelColIndex = convertColumnIndexToModel(viewColIndex);
            String columnName = dataModel.getColumnName(modelColIndex);

            StructureTableModel structureTableModel = getModel();
            // Default columns cannot be renamed or deleted, so both items are disabled.
            if (structureTableModel.isDefaultColumn(columnName)) {
                renameColumn.setEnabled(false);
                removeColumn.setEnabled(false);
            }
            removeColumn.addActionListener(e -> {
                StructureTableModel model = getModel();
                boolean safeDelete = true;
                // The user is asked to confirm only if some cell in the column holds a value. An
                // all-null column is deleted at once.
                for (int i = 0; i < model.size(); i++) {
                    if (model.getValueAt(i, modelColIndex) != null) {
                        safeDelete = false;
                        break;
                    }
                }
                if (!safeDelete) {
                    String realName = model.getColumnName(modelColIndex);
                    String msg = "This action will delete column \"" + realName + "\" and all of its data. Are you sure?";
                    int response = DialogHandler.showConfirmDialog(
                            dialogParent, msg, "Delete Column",
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (response != JOptionPane.OK_OPTION) {
                        return;
                    }
                }

                model.removeColumn(modelColIndex);
            });
            renameColumn.addActionListener(e -> {
                String oldName = getModel().getColumnName(modelColIndex);
                String newName = DialogHandler.showVerifiedInputDialog(
                        dialogParent, "New column name:", "Rename Column", "Rename",
                        oldName, n -> verifyNewColumnName(oldName, n));

                // A null result leaves the name unchanged.
                if (newName != null) {
                    getModel().renameColumn(oldName, newName);
                }
            });
        }

        /**
         * An empty Optional accepts the name. A present one carries the verifier's message for the
         * input dialog. Keeping the old name is always accepted.
         */
        private Optional<String> verifyNewColumnName(String oldName, String newName) {
            if (oldName.equals(newName)) {
                return Optional.empty();
            }
            ColumnNameVerifier.VerificationResult result = ColumnNameVerifier.verify(newName, dataModel);
            return (result == ColumnNameVerifier.VerificationResult.VALID) ? Optional.empty() : Optional.of(result.toString());
        }
    }

    private final class RowContextPopup extends JPopupMenu {
        RowContextPopup(int rowIndex) {
            // These flags are read once when the popup is built, so menu states reflect the model
            // at the moment of the right click.
            boolean isEditable = StructureTableView.this.getModel().isEditable();
            boolean listIsNonEmpty = StructureTableView.this.getModel().size() != 0;
            boolean hasFragmentModel = StructureTableView.this.getModel().getFragmentModel() != null;
            JMenuItem openMol = new JMenuItem(isEditable ? "Edit Structure..." : "View Structure...",
                    Icons.getIcon("marvin/sketch_mode16.png"));
            JMenuItem addRow = new JMenuItem("Add New Row...", Icons.getIcon("tables/table_row_insert16.png"));
            JMenuItem removeRow = new JMenuItem("Remove Row(s)", Icons.getIcon("tables/table_row_delete16.png"));
            JMenuItem copy = new JMenuItem("Copy", Icons.getIcon("common/copy16.png"));
            JMenuItem paste = new JMenuItem("Paste", Icons.getIcon("common/paste16.png"));

            JMenuItem selectAll = new JMenuItem("Select All");
            JMenuItem clearSelection = new JMenuItem("Clear Selection");
            JMenuItem addReference = new JMenuItem("Add Reference to Document...", Icons.getIcon("chemcurator/add_reference16.png"));
            JMenuItem alignToMarkush = new JMenuItem("Align to Markush Scaffold...");

            // The accelerators only display the shortcuts handled in KeyAdapterImpl, Delete and
            // Alt+Insert, plus the usual copy, paste and select-all keys.
            removeRow.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            addRow.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.ALT_DOWN_MASK));
            copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
            paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
            selectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
            add(openMol);
            add(addRow);
            add(removeRow);
            addSeparator();
            add(copy);
            add(paste);
            addSeparator();
            add(selectAll);
            add(clearSelection);
            // The reference item appears only for editable tables when a reference provider is
            // defined.
            if (isEditable && ReferenceProviderService.isDefined()) {
                addSeparator();
                add(addReference);
            }
            if (hasFragmentModel) {
                addSeparator();
                // The align item appears whenever a fragment model exists, but is enabled only for
                // a non-empty, editable list.
                add(alignToMarkush).setEnabled(listIsNonEmpty && isEditable);
            }

            openMol.addActionListener(e -> openStructure(rowIndex));
            selectAll.addActionListener(e -> StructureTableView.this.selectionModel
                    .setSelectionInterval(0, StructureTableView.this.getModel().size() - 1));

            clearSelection.addActionListener(e -> StructureTableView.this.selectionModel.clearSelection());

            StructureTableView enclosing = StructureTableView.this;
            copy.addActionListener(e -> TransferHandlerUtil.exportToClipboard(enclosing));

            if (!isEditable) {
                addRow.setEnabled(false);
                removeRow.setEnabled(false);
                paste.setEnabled(false);
            } else {
                addRow.addActionListener(e -> StructureTableView.this.addNewRow());
                removeRow.addActionListener(e -> StructureTableView.this.deleteSelectedRows());
                // Paste is enabled only if the clipboard content could be imported when the popup
                // opened.
                if (TransferHandlerUtil.canImportFromClipboard(enclosing)) {
                    paste.addActionListener(e -> TransferHandlerUtil.importFromClipboard(enclosing));
                } else {
                    paste.setEnabled(false);
                }
                addReference.addActionListener(e -> {
                    // The clicked row is selected first because the linking support reads its
                    // target from the current selection.
                    StructureTableView.this.selectionModel.setSelectionInterval(rowIndex, rowIndex);
                    ReferenceProviderService.checkAndStartLinking(
                            StructureTableView.this.getContextKey(),
                            StructureTableView.this.refLinkingSupport,
                            StructureTableView.this::getDialogParent);
                });
                alignToMarkush.addActionListener(e -> {
                    AlignToMarkushDialog dialog = new AlignToMarkushDialog(StructureTableView.this.getDialogParent(),
                            StructureTableView.this.getModel());
                    dialog.setVisible(true);
                });
            }
        }
    }

    /**
     * Both methods work on the selected view row converted to a model row.
     */
    private class ReferenceLinkingSupportImpl implements ReferenceLinkingSupport {
        @Override
        public Molecule getTargetStructure() {
            // Colours are removed from the returned molecule's document, if it has one, before it
            // is handed out as the linking target.
            int selectedRow = StructureTableView.this.convertRowIndexToModel(StructureTableView.this.getSelectedRow());
            Molecule targetMolecule = StructureTableView.this.getModel().getMolecule(selectedRow)
                    .cloneMoleculeWithDocument();
            MDocument document = targetMolecule.getDocument();
            if (document != null) {
                document.removeColorsFromMolecules();
            }
            return targetMolecule;
        }

        @Override
        public void linkReference(String ref) {
            // Nothing is linked when no row is selected or the reference is null or empty.
            if (StructureTableView.this.getSelectedRow() != -1 && StringUtils.isNotEmpty(ref)) {
                StructureTableView.this.getModel().linkReference(
                        StructureTableView.this.convertRowIndexToModel(StructureTableView.this.getSelectedRow()), ref);
            }
        }
    }
}

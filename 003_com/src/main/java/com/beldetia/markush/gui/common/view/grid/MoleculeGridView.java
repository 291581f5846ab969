/*
 * Shows a MoleculeGridModel as a headerless grid in which one cell at a time can be selected, with
 * one shared renderer for all cells. On every resize and every column-count change, the row height
 * is worked out again from the column width so that cells keep the given width-to-height ratio.
 * The scroll offset is scaled to match. Column-count changes go through this view, which keeps the
 * same molecule selected after the grid reflows. Double-click, the context menu and F2 all open
 * the chosen molecule in a structure viewer titled with its 1-based number.
 */
package com.beldetia.markush.gui.common.view.grid;

import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.common.view.ExtendedMouseAdapter;
import com.beldetia.markush.gui.common.view.StructureEditorDialog;
import com.beldetia.markush.gui.hitcoloring.HitColoringUtils;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;

/**
 * A grid based view for molecules.
 */
public class MoleculeGridView extends JTable {

    public static final double DEFAULT_CELL_ASPECT_RATIO = 1.5;

    private final MoleculeGridCellRenderer cellRenderer;
    private final double cellAspectRatio;


    public MoleculeGridView(MoleculeGridModel dataModel) {
        this(dataModel, DEFAULT_CELL_ASPECT_RATIO);
    }


    /**
     * @param cellAspectRatio aspect ratio of cells (width / height)
     */
    public MoleculeGridView(MoleculeGridModel dataModel, double cellAspectRatio) {
        super(dataModel);
        this.cellRenderer = new MoleculeGridCellRenderer(dataModel);

        this.cellAspectRatio = cellAspectRatio;

        setTableHeader(null);
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellSelectionEnabled(true);

        setSelectionBackground(HitColoringUtils.SELECTED_DEFAULT_BACKGROUND);
        setSelectionForeground(Color.BLACK);

        addMouseListener(new MouseAdapterImpl());
        addKeyListener(new KeyAdapterImpl());
    }


    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        return cellRenderer;
    }


    @Override
    public MoleculeGridModel getModel() {
        return (MoleculeGridModel) super.getModel();
    }


    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        int oldRowHeight = getRowHeight();
        // A width of 600 over 5 columns gives 120-pixel columns, so rows become 120 / 1.5 + 10 =
        // 90 pixels high.
        int columnWidth = width / getModel().getColumnCount();
        int newRowHeight = (int) (columnWidth / cellAspectRatio) + 10;
        // Heights of 1 or less, as from a zero-width table, are not applied.
        boolean changeRowHeight = newRowHeight != oldRowHeight && newRowHeight > 1;
        if (changeRowHeight) {
            setRowHeight(newRowHeight);
        }
        if (changeRowHeight) {
            Rectangle visibleRect = getVisibleRect();
            // The old offset is scaled by the height ratio so the same rows stay in view. A top of
            // 180 with rows going from 90 to 60 moves to 120. It is then clamped so the view does
            // not start past the table's end, and never below 0.
            double rowHeightRatio = (double) newRowHeight / oldRowHeight;
            visibleRect.y = (int) Math.round(visibleRect.y * rowHeightRatio);
            if (visibleRect.y > height - visibleRect.height) {
                visibleRect.y = Math.max(height - visibleRect.height, 0);
            }
            scrollRectToVisible(visibleRect);
        }
    }


    @Override
    public void tableChanged(TableModelEvent e) {
        // Row height is not updated automatically after the table structure was changed.
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            // HEADER_ROW marks a structure change, such as the one fired when the model's column
            // count changes. Calling setSize again with the current size works out the row height
            // for the new column width.
            setSize(getWidth(), getHeight());
        }
        super.tableChanged(e);
    }


    public void increaseColumnCount() {
        setColumnCount(getModel().getColumnCount() + 1);
    }


    public void decreaseColumnCount() {
        setColumnCount(getModel().getColumnCount() - 1);
    }


    public void setColumnCount(int columnCount) {
        // Counts outside 1 to 50 are ignored here and never reach the model, which would throw.
        // Increasing and decreasing therefore stop quietly at the limits.
        if (columnCount < MoleculeGridModel.MIN_COLUMN_COUNT || columnCount > MoleculeGridModel.MAX_COLUMN_COUNT) {
            return;
        }

        // The selection is saved as a list index and restored after the reflow. Row 1 column 2 in
        // 5 columns is index 7, which becomes row 1 column 3 in 4 columns.
        int selectedIndex = getSelectedCellIndex();
        getModel().setColumnCount(columnCount);
        selectCell(selectedIndex);
    }


    private int getSelectedCellIndex() {
        return getModel().getCellIndex(getSelectedRow(), getSelectedColumn());
    }


    private void selectCell(int selectedIndex) {
        // Skips -1 (nothing was selected) and any index whose row no longer exists.
        if (selectedIndex >= 0 && getModel().getRowIndex(selectedIndex) < getRowCount()) {
            int row = getModel().getRowIndex(selectedIndex);
            int col = getModel().getColumnIndex(selectedIndex);
            setRowSelectionInterval(row, row);
            setColumnSelectionInterval(col, col);
        }
    }


    private void viewStructure(int row, int column) {
        Molecule molecule = (Molecule) getValueAt(row, column);
        // 1-based, matching the number in the cell caption.
        int moleculeIndex = getModel().getCellIndex(row, column) + 1;
        StructureEditorDialog.viewStructure("View Structure " + moleculeIndex, molecule);
    }


    private final class ContextPopup extends JPopupMenu {

        ContextPopup(final int rowIndex, final int columnIndex) {
            JMenuItem viewMolecule = new JMenuItem("View Structure...", Icons.getIcon("marvin/sketch_mode16.png"));
            viewMolecule.addActionListener(e -> viewStructure(rowIndex, columnIndex));
            add(viewMolecule);
        }
    }


    private class MouseAdapterImpl extends ExtendedMouseAdapter {

        @Override
        public void mouseDoubleLeftClicked(MouseEvent e) {
            int rowAtPoint = rowAtPoint(e.getPoint());
            int columnAtPoint = columnAtPoint(e.getPoint());
            // A point outside every cell gives -1 and is ignored.
            if (rowAtPoint >= 0 && columnAtPoint >= 0) {
                viewStructure(rowAtPoint, columnAtPoint);
            }
        }


        @Override
        public void mousePopupTriggered(MouseEvent e) {
            int rowAtPoint = rowAtPoint(e.getPoint());
            int columnAtPoint = columnAtPoint(e.getPoint());
            if (rowAtPoint >= 0 && columnAtPoint >= 0) {
                // A new menu is built for each trigger and bound to the cell under the pointer.
                new ContextPopup(rowAtPoint, columnAtPoint).show((MoleculeGridView) e.getSource(), e.getX(), e.getY());
            }
        }
    }


    private class KeyAdapterImpl extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent event) {
            switch (event.getKeyCode()) {
                case KeyEvent.VK_ESCAPE:
                    clearSelection();
                    // Consuming the key stops the table's own key bindings from also acting on it.
                    event.consume();
                    break;
                case KeyEvent.VK_F2:
                    if (getSelectedRow() >= 0 && getSelectedColumn() >= 0) {
                        viewStructure(getSelectedRow(), getSelectedColumn());
                    }
                    event.consume();
                    break;
            }
        }
    }
}

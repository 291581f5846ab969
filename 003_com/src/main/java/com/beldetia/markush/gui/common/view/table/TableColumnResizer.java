package com.beldetia.markush.gui.common.view.table;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.TableColumn;

/**
 * Lets the user change the width of a table column by dragging its right edge inside the table,
 * not only in the header. The resizer registers itself on the table; while the pointer is on the
 * edge of a resizable column, the table shows {@link #RESIZE_CURSOR}.
 */
public class TableColumnResizer extends MouseInputAdapter {

    public static final Cursor RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

    /**
     * Distance from an edge, in pixels, within which the edge can be grabbed.
     */
    private static final int EDGE_DISTANCE = 3;

    private final JTable table;
    private Cursor otherCursor = RESIZE_CURSOR;
    private TableColumn resizedColumn = null;
    private int startX;
    private int startWidth;

    public TableColumnResizer(JTable table) {
        this.table = table;
        table.addMouseListener(this);
        table.addMouseMotionListener(this);
    }

    /**
     * Returns the resizable column whose right edge is at the point, or null.
     */
    private TableColumn getResizingColumn(Point p) {
        final int column = table.columnAtPoint(p);
        if (column == -1) {
            return null;
        }
        final Rectangle rect = table.getCellRect(0, column, true);
        int index = -1;
        if (rect.x + rect.width - p.x <= EDGE_DISTANCE) {
            index = column;
        } else if (p.x - rect.x <= EDGE_DISTANCE) {
            // Just right of the edge the pointer is already in the next column.
            index = column - 1;
        }
        if (index < 0) {
            return null;
        }
        final TableColumn tableColumn = table.getColumnModel().getColumn(index);
        return tableColumn.getResizable() ? tableColumn : null;
    }

    private void swapCursor() {
        final Cursor current = table.getCursor();
        table.setCursor(otherCursor);
        otherCursor = current;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if ((getResizingColumn(e.getPoint()) != null) != (table.getCursor() == RESIZE_CURSOR)) {
            swapCursor();
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (resizedColumn == null && table.getCursor() == RESIZE_CURSOR) {
            swapCursor();
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        resizedColumn = table.getCursor() == RESIZE_CURSOR ? getResizingColumn(e.getPoint()) : null;
        if (resizedColumn != null) {
            startX = e.getX();
            startWidth = resizedColumn.getWidth();
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (resizedColumn != null) {
            final int width = Math.max(resizedColumn.getMinWidth(), startWidth + e.getX() - startX);
            // With auto-resize off the preferred width decides, so both are set.
            resizedColumn.setPreferredWidth(width);
            resizedColumn.setWidth(width);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        resizedColumn = null;
        mouseMoved(e);
    }
}

package com.beldetia.markush.gui.common.view.table;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;

/**
 * Lets the user change the height of a table row by dragging its bottom edge inside the table.
 * The resizer registers itself on the table; while the pointer is on an edge, the table shows
 * {@link #RESIZE_CURSOR}.
 */
public class TableRowResizer extends MouseInputAdapter {

    public static final Cursor RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);

    /**
     * Distance from an edge, in pixels, within which the edge can be grabbed.
     */
    private static final int EDGE_DISTANCE = 3;
    private static final int MIN_ROW_HEIGHT = 16;

    private final JTable table;
    private Cursor otherCursor = RESIZE_CURSOR;
    private int resizedRow = -1;
    private int startY;
    private int startHeight;

    public TableRowResizer(JTable table) {
        this.table = table;
        table.addMouseListener(this);
        table.addMouseMotionListener(this);
    }

    /**
     * Returns the row whose bottom edge is at the point, or -1.
     */
    private int getResizingRow(Point p) {
        final int row = table.rowAtPoint(p);
        if (row == -1) {
            return -1;
        }
        final int bottom = table.getCellRect(row, 0, true).y + table.getRowHeight(row);
        if (bottom - p.y <= EDGE_DISTANCE) {
            return row;
        }
        // Just below the edge the pointer is already in the next row.
        return p.y - table.getCellRect(row, 0, true).y <= EDGE_DISTANCE ? row - 1 : -1;
    }

    private void swapCursor() {
        final Cursor current = table.getCursor();
        table.setCursor(otherCursor);
        otherCursor = current;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if ((getResizingRow(e.getPoint()) >= 0) != (table.getCursor() == RESIZE_CURSOR)) {
            swapCursor();
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (resizedRow == -1 && table.getCursor() == RESIZE_CURSOR) {
            swapCursor();
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        resizedRow = table.getCursor() == RESIZE_CURSOR ? getResizingRow(e.getPoint()) : -1;
        if (resizedRow >= 0) {
            startY = e.getY();
            startHeight = table.getRowHeight(resizedRow);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (resizedRow >= 0) {
            table.setRowHeight(resizedRow, Math.max(MIN_ROW_HEIGHT, startHeight + e.getY() - startY));
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        resizedRow = -1;
        mouseMoved(e);
    }
}

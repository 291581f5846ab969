// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: a one-column table of CheckerResultWrapper rows)
package beldetia.marvin.sketch.swing.modules.checker;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class CheckerTable extends JTable {
    private final String emptyMessage;
    private String extraForEditorSupport = "";
    private String extraForNoEditorSupport = "";

    /** One column titled columnTitle; emptyMessage is shown while there are no rows. */
    public CheckerTable(String columnTitle, String emptyMessage) {
        super(new DefaultTableModel(new Object[] {columnTitle}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        });
        this.emptyMessage = emptyMessage;
        setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    }

    @Override public DefaultTableModel getModel() { return (DefaultTableModel) super.getModel(); }
    public void clear() { getModel().setRowCount(0); }
    public void setTooltipExtraForEditorSupport(String extra) { extraForEditorSupport = extra; }
    public void setTooltipExtraForNoEditorSupport(String extra) { extraForNoEditorSupport = extra; }

    /** The row's text and whether it can be fixed. */
    @Override
    public String getToolTipText(MouseEvent event) {
        int row = rowAtPoint(event.getPoint());
        Object value = row < 0 ? null : getModel().getValueAt(row, 0);
        if (!(value instanceof CheckerResultWrapper)) {
            return null;
        }
        CheckerResultWrapper w = (CheckerResultWrapper) value;
        return "<html>" + w.getName() + ": " + w + "<br>" + (w.isFixable() ? extraForEditorSupport : extraForNoEditorSupport) + "</html>";
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getRowCount() == 0 && emptyMessage != null) {
            g.setColor(java.awt.Color.GRAY);
            g.drawString(emptyMessage, 6, g.getFontMetrics().getAscent() + 4);
        }
    }
}

/*
 * Renders structure table cells with a single MoleculeDisplayComponent that is set up again for
 * every cell it draws. Each call turns the view row into a model row, then takes the validation
 * status for the background, the checker status image, the duplicate flag and, if enabled, the
 * missing-reference flag from the model. It then sets the coloured molecule and a border, and
 * builds an HTML tooltip that lists only the problems present.
 */
package com.beldetia.markush.gui.structures.view;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.checker.CheckerStatus;
import com.beldetia.markush.gui.common.view.MoleculeDisplayComponent;
import com.beldetia.markush.gui.document.DocumentReferenceUtils;
import com.beldetia.markush.gui.document.ReferenceProviderService;
import com.beldetia.markush.gui.hitcoloring.StructureValidationStatus;
import com.beldetia.markush.gui.structures.model.StructureTableModel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

class StructureTableCellRenderer extends MoleculeDisplayComponent implements TableCellRenderer {
    
    /**
     * Font colour in the tooltip HTML for values that signal a problem.
     */
    private static final String TOOLTIP_ERROR_COLOR = "#cc3333"; 
    
    private final StructureTableModel tableModel;
    private final boolean showBrokenLinks;
    /**
     * Used only to borrow the look-and-feel focus border for the focused cell.
     */
    private final DefaultTableCellRenderer borderRenderer = new DefaultTableCellRenderer(); 
    
    StructureTableCellRenderer(final StructureTableModel tableModel) {
        this(tableModel, ReferenceProviderService.isDefined());
    }
    
    StructureTableCellRenderer(final StructureTableModel tableModel, final boolean showBrokenLinks) {
        this.tableModel = tableModel;
        this.showBrokenLinks = showBrokenLinks;
    }
    
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, int column) {
        // The table may be sorted or filtered, so the view row is turned into a model row before
        // any model lookup.
        final int convertedRow = table.convertRowIndexToModel(row);
        final StructureValidationStatus status = tableModel.getValidationStatus(convertedRow);
        final Color background =  isSelected ? status.getSelectedBackground() : status.getBackground();
        setBackground(background);
        final CheckerStatus checkerStatus = tableModel.getRow(convertedRow).getStatus();
        setStructureCheckerError(checkerStatus.getImage());
        final boolean hasDuplicates = tableModel.hasDuplicates(convertedRow);
        setShowDuplicate(hasDuplicates);
        final Molecule molecule = tableModel.getColoredMolecule(convertedRow);
        boolean hasBrokenLink = false;
        if (showBrokenLinks) {
            // A link counts as broken when the molecule has no reference property. When
            // showBrokenLinks is off it stays false, so the tooltip never reports it.
            hasBrokenLink = DocumentReferenceUtils.getReferenceProperty(molecule) == null;
            setShowBrokenLink(hasBrokenLink);
        }
        setMolecule(molecule);
        if (hasFocus) {
            // The focused cell borrows the standard renderer's focus border. Other cells get a
            // one-pixel border in their own background colour, which blends into the cell.
            final Component comp = borderRenderer.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
            setBorder(((JComponent) comp).getBorder());
        } else {
            setBorder(BorderFactory.createLineBorder(background, 1));
        }
        setToolTipText(status, checkerStatus, hasDuplicates, hasBrokenLink); 
        return this;
    }
    
    private void setToolTipText(final StructureValidationStatus status, final CheckerStatus checkerStatus, final boolean hasDuplicates, final boolean hasBrokenLink) {
        // No tooltip when the status is UNKNOWN, the checker is OK, and there are no duplicates
        // and no broken link.
        if (status == StructureValidationStatus.UNKNOWN && checkerStatus == CheckerStatus.OK && !hasDuplicates && !hasBrokenLink) {
            setToolTipText(null);
            return;
        }
        // Entries are joined with br tags only between them. For a VALID status plus duplicates
        // the result is "Match to Markush: true", a line break, then "Duplicate:" with a red true,
        // each label in bold.
        final StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        boolean lineBreak = false;
        if (status != StructureValidationStatus.UNKNOWN) {
            sb.append("<b>").append("Match to Markush:").append("</b> ");
            // Any known status other than VALID shows a red "false".
            sb.append(status == StructureValidationStatus.VALID ? "true" : String.format("<font color=\"%s\"><b>false</b></font>", TOOLTIP_ERROR_COLOR));
            lineBreak = true;
        }
        if (checkerStatus != CheckerStatus.OK) {
            if (lineBreak) {
                sb.append("<br>");
            }
            sb.append("<b>").append("Structure checker:").append("</b> ");
            // WARNING shows plain "warning"; any other non-OK status shows a red "error".
            sb.append(checkerStatus == CheckerStatus.WARNING ? "warning" : String.format("<font color=\"%s\"><b>error</b></font>", TOOLTIP_ERROR_COLOR));
            lineBreak = true;
        }
        if (hasDuplicates) {
            if (lineBreak) {
                sb.append("<br>");
            }
            sb.append("<b>").append("Duplicate:").append("</b> ");
            sb.append(String.format("<font color=\"%s\"><b>true</b></font>", TOOLTIP_ERROR_COLOR));
            lineBreak = true;
        }
        if (hasBrokenLink) {
            if (lineBreak) {
                sb.append("<br>");
            }
            sb.append("<b>").append("Document reference:").append("</b> ");
            sb.append(String.format("<font color=\"%s\"><b>missing</b></font>", TOOLTIP_ERROR_COLOR));
            lineBreak = true;
        }
        sb.append("</html>");
        setToolTipText(sb.toString());
    }
}

package com.beldetia.markush.gui.checker;

import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.modules.checker.CheckerResultWrapper;

import com.beldetia.markush.gui.util.JLabelUtils;

import java.awt.Dimension;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This panel displays the name and help text of a given structure checker and its corresponding fixers.
 *
 */
class StructureCheckerInfoPanel extends JPanel {

    private final CheckerResultWrapper result;

    StructureCheckerInfoPanel(CheckerResultWrapper result, List<StructureFixer> fixers) {
        super();
        this.result = result;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        addInfoPanel(result.getName(), result.getHelpText());
        // The checker section comes first, followed by one titled section per available fixer. An
        // empty fixer list shows only the checker.
        fixers.forEach(fixer -> addInfoPanel("Available fix: " + fixer.getDescriptor().getName(), fixer.getDescriptor().getDescription()));
    }

    /**
     * Creates a new panel with a specified title and details added to the components list.
     */
    private void addInfoPanel(String title, String details) {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(0, 0, 8, 0),
            BorderFactory.createTitledBorder(title)
        ));
        // Left alignment keeps all the sections flush in the vertical BoxLayout.
        panel.setAlignmentX(0.0f);
        addLabel(panel, details);
        add(panel);
    }

    /**
     * Creates a HTML based JLabel containing the details and add it to the parent.
     * @param parent the parent of the label.
     */
    private static void addLabel(JComponent parent, String details) {
        // The html wrapper makes JLabel render markup and wrap lines. The details text is inserted
        // without escaping.
        final JLabel label = new JLabel("<html>" + details + "</html>");
        label.setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 4));
        // The width is fixed at 400 so the text wraps. The height is measured at that width, plus
        // 12 for padding.
        final int height = JLabelUtils.getPreferredHeightToRenderHtmlText(label.getText(), 400);
        label.setPreferredSize(new Dimension(400, height + 12));
        parent.add(label);
    }

    @Override
    public String toString() {
        // This gives a plain-text form of the checker name and help text.
        return result.getName() + System.lineSeparator() + result.getHelpText();
    }

}

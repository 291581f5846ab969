// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: a canvas that shows the molecule through MolPrinter; no editing)
package beldetia.marvin.beans;

import java.awt.Graphics;
import java.awt.Graphics2D;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

public class MolPanel extends JPanel {
    private final MolPrinter printer = new MolPrinter();
    private final MolEditor editor = new MolEditor();

    MolPanel() {
        setBackground(java.awt.Color.WHITE);
    }

    void setMol(Molecule mol) {
        printer.setMol(mol);
        repaint();
    }

    MolPrinter getPrinter() { return printer; }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        printer.paint((Graphics2D) g, SwingUtilities.calculateInnerArea(this, null));
    }

    public MolEditor getEditor() { return editor; }
    public void setAtomPropertiesVisible(boolean visible) { printer.setAtomPropertiesVisible(visible); }
    public void setValencePropertyVisible(boolean visible) { }   // not drawn
    public void setLigandOrderVisibility(String visibility) { printer.setLigandOrderVisibility(visibility); }
    public void setRLogicVisible(boolean visible) { }            // not drawn
}

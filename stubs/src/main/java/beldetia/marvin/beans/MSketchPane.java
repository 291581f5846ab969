// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: a panel that holds and shows a copy of a molecule; no drawing tools, no undo history)
package beldetia.marvin.beans;

import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.JPanel;
import beldetia.marvin.common.UserSettings;
import beldetia.struc.Molecule;

public class MSketchPane extends JPanel {
    private final MolPanel molPanel = new MolPanel();
    private Molecule mol = new Molecule();

    public MSketchPane(UserSettings settings) {
        super(new BorderLayout());
        add(molPanel, BorderLayout.CENTER);
        molPanel.setMol(mol);
    }

    public MolPanel getMolPanel() { return molPanel; }
    public void clearHistory() { }

    /** Holds a copy; null shows an empty molecule. */
    public void setMol(Molecule mol) {
        this.mol = mol == null ? new Molecule() : mol.clone();
        molPanel.setMol(this.mol);
    }

    /** A copy of the shown molecule. */
    public Molecule getMol() { return mol.clone(); }
    public Component getCanvasComponent() { return molPanel; }
    public void setDispopts(int dispopts) { molPanel.getPrinter().setDispopts(dispopts); }
    public int getDispopts() { return molPanel.getPrinter().getDispopts(); }
}

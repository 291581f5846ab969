import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;

import java.awt.GridLayout;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Opens the Markush file named on the command line and shows it in the library's compact viewer beside the viewer
 * that a host application embeds.
 */
public class ShowMarkush {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: ShowMarkush <Markush file>");
            System.exit(2);
        }
        File file = new File(args[0]);
        if (!file.isFile()) {
            System.err.println("No such file: " + file);
            System.exit(1);
        }
        List<Molecule> molecules = MoleculeUtils.readMolecules(file);
        if (molecules.isEmpty()) {
            System.err.println("No structure in " + file);
            System.exit(1);
        }
        Molecule markush = molecules.get(0);
        SwingUtilities.invokeLater(() -> {
            JPanel viewers = new JPanel(new GridLayout(1, 2, 8, 0));
            viewers.add(titled("Markush viewer",
                    new com.beldetia.markush.gui.editor.view.CompactMarkushViewer(markush.clone())));
            viewers.add(titled("Host viewer",
                    new com.beldetia.markush.ijc.view.CompactMarkushViewer(markush.clone())));
            JFrame frame = new JFrame("Markush: " + file.getName());
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.setContentPane(viewers);
            frame.setSize(1200, 700);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    private static JComponent titled(String title, JComponent viewer) {
        viewer.setBorder(BorderFactory.createTitledBorder(title));
        return viewer;
    }
}

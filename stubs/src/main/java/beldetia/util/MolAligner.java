// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.util;

import beldetia.calculations.CdkConversion;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.util.HashSet;
import java.util.Set;
import javax.vecmath.Point2d;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;

/**
 * Aligns a molecule to a reference in 2D: matched atoms take the coordinates of their reference
 * atoms, and the other atoms are laid out around them.
 */
public class MolAligner {
    private final Molecule reference;
    private final Molecule mol;
    private int[] mapping;

    public MolAligner(Molecule reference, Molecule mol) {
        this.reference = reference;
        this.mol = mol;
    }

    /** mapping[i] = index of the molecule's atom matched to reference atom i, or -1. */
    public void calculate(int[] mapping) {
        this.mapping = mapping.clone();
    }

    public void align() {
        IAtomContainer ac = CdkConversion.toCdk(mol);
        Set<IAtom> fixed = new HashSet<>();
        for (int i = 0; i < mapping.length; i++) {
            if (mapping[i] >= 0) {
                MolAtom r = reference.getAtom(i);
                ac.getAtom(mapping[i]).setPoint2d(new Point2d(r.getX(), r.getY()));
                fixed.add(ac.getAtom(mapping[i]));
            }
        }
        if (fixed.isEmpty()) {
            return;
        }
        Set<IBond> fixedBonds = new HashSet<>();
        for (IBond b : ac.bonds()) {
            if (fixed.contains(b.getBegin()) && fixed.contains(b.getEnd())) {
                fixedBonds.add(b);
            }
        }
        try {
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            sdg.setMolecule(ac, false, fixed, fixedBonds);
            sdg.generateCoordinates();
        } catch (CDKException e) {
            throw new IllegalStateException("alignment failed: " + e.getMessage(), e);
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            Point2d p = ac.getAtom(i).getPoint2d();
            mol.getAtom(i).setXYZ(p.x, p.y, 0);
        }
        mol.setDim(2);
    }
}
